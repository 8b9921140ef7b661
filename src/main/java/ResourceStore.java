/*
 * Loads localized strings, packed game resources, options and key/value data, with MIDP record
 * stores holding what persists. The static initializer fills strings from a text resource, builds
 * the option tables from those strings and restores the five option bytes from the "options"
 * store. loadResources reads one packed file at a time into a table keyed by id, which getSprite,
 * getSound and getData read back. The stream helpers read big-endian numbers and byte runs and
 * feed advanceProgress, which reports a percentage to GameEngine while progressTotal is positive.
 * values starts null, so loadValues must run before the put and get helpers.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ResourceStore {
    /**
     * 67 entries, each preset to a placeholder so that any entry the language file does not supply
     * still holds text.
     */
    public static String[] strings = new String[67];

    private static int progressTotal;
    private static int progressDone;
    private static Hashtable values;
    private static byte[] options;
    private static byte[] defaultOptions;
    public static String[] optionNames;
    public static String[][] optionValues;
    public static boolean[] optionEnabled;

    private String loadedName;
    private Hashtable resources;

    static {
        for (int i = 0; i < strings.length; i++) {
            strings[i] = "*%#@*!";
        }
        progressTotal = -1;
        progressDone = 0;
        values = null;
        options = new byte[5];
        optionNames = null;
        optionValues = null;
        optionEnabled = null;

        // UTF-16LE text with a byte order mark, one string per line, "\n" escapes a line break
        try {
            DataInputStream is;
            // The first two bytes, read big-endian, must equal 65534, the byte pair FF FE.
            // Otherwise no line is read and every entry keeps its placeholder.
            if ((is = new DataInputStream("/language.txt".getClass().getResourceAsStream("/language.txt"))).readUnsignedShort() == 65534) {
                boolean reachedEnd = false;
                StringBuffer line = new StringBuffer();

                for (int i = 0; i < strings.length && !reachedEnd; i++) {
                    try {
                        char ch;
                        // Each character is built low byte first. Characters below a space, such
                        // as a carriage return, are dropped. Inside the switch, continue resumes
                        // this while loop, so an escaped character other than n is discarded. For
                        // example, a\nb becomes a, a line break, then b.
                        while ((ch = (char) (is.readUnsignedByte() + (is.readUnsignedByte() << 8))) != '\n') {
                            if (ch >= ' ') {
                                if (ch == '\\') {
                                    switch ((char) (is.readUnsignedByte() + (is.readUnsignedByte() << 8))) {
                                        case 'n':
                                            line.append('\n');
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                                line.append(ch);
                            }
                        }
                    } catch (EOFException e) {
                        // A last line without a line break is still stored below. All later
                        // entries keep their placeholder.
                        reachedEnd = true;
                    }

                    strings[i] = line.toString();
                    line.setLength(0);
                }
            }
            is.close();
        } catch (IOException e) {
        }

        optionNames = new String[]{
                strings[41],
                strings[21],
                strings[23],
                strings[36],
                strings[37]
        };
        // "#min-max" marks a numeric range; the second slot caches the displayed value
        optionValues = new String[][]{{strings[34], strings[35]}, {"#1-5", null}, {strings[34], strings[35]}, null, {strings[38], strings[39], strings[40]}};
        defaultOptions = new byte[]{0, 3, 0, 0, 1};
        optionEnabled = new boolean[]{true, true, true, true, true};

        boolean loaded = false;
        try {
            RecordStore store;
            RecordEnumeration records;
            // The stored record is used only if it has exactly five bytes. A missing store, an
            // empty store or a wrong length falls through to resetOptions.
            if ((records = (store = RecordStore.openRecordStore("options", false)).enumerateRecords(null, null, false)).hasNextElement()) {
                byte[] record = records.nextRecord();
                store.closeRecordStore();
                if (record.length == options.length) {
                    options = record;
                    loaded = true;
                }
            }
        } catch (Exception e) {
        }

        if (!loaded) {
            resetOptions();
        }
    }

    public static short toUnsigned(byte value) {
        // Maps a signed byte to 0..255, for example -1 to 255.
        return (short) (value < 0 ? value + 256 : value);
    }

    private static int readIntAt(byte[] data, int offset) {
        // Big-endian read of four bytes from the array. For example, 00 00 01 02 gives 258.
        return toUnsigned(data[offset++]) << 24 | toUnsigned(data[offset++]) << 16 | toUnsigned(data[offset++]) << 8 | toUnsigned(data[offset]);
    }

    public static int readInt(InputStream stream) {
        try {
            // Progress is counted before the bytes are read.
            advanceProgress(4);
            return (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static int readUnsignedShort(InputStream stream) {
        try {
            advanceProgress(2);
            return (stream.read() & 255) << 8 | stream.read() & 255;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static short readByte(InputStream stream) {
        try {
            advanceProgress(1);
            // Unlike the other readers, this does not mask the value, so the end of the stream
            // yields -1.
            return (short) stream.read();
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static int readBytes(InputStream stream, byte[] buffer, int offset, int length) {
        try {
            int total = 0;

            do {
                int chunk;
                // Reads at most 1024 bytes per call. For 2500 bytes with full reads, the chunks
                // are 1024, 1024 and 452, with progress advanced after each one.
                if ((chunk = length - total) > 1024) {
                    chunk = 1024;
                }

                int read;
                if ((read = stream.read(buffer, offset, chunk)) < 1) {
                    // Returns the short count when the stream gives no more bytes. A length of 0
                    // asks for 0 bytes and returns 0.
                    return total;
                }

                total += read;
                offset += read;
                advanceProgress(read);
            } while (total < length);

            return total;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static void skipBytes(InputStream stream, int count) {
        try {
            int skipped = 0;

            int step;
            do {
                // Stops quietly when skip makes no progress, so fewer than count bytes may be
                // skipped.
                if ((step = (int) stream.skip(count - skipped)) < 1) {
                    return;
                }

                skipped += step;
                advanceProgress(step);
            } while (skipped < count);

        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public final void unload() {
        this.resources = null;
        this.loadedName = null;
        // Dropping the table lets every loaded sprite, sound and data block be collected.
        System.gc();
    }

    // Layout: total size, entry count, then a 6-byte header per entry (size, type, id) followed by the entry data
    public final void loadResources(String name, boolean showProgress) throws IOException {
        // equals(null) is false for any string, so every non-null name is loaded.
        if (!name.equals(null)) {
            unload();
            InputStream stream;
            if ((stream = name.getClass().getResourceAsStream(name)) == null) {
                throw new IOException(name + " not found");
            } else try {
                // This first int is the byte length of the entry header table that follows the
                // count.
                int totalSize = readInt(stream);
                int resourceCount = readUnsignedShort(stream);
                byte[] header = new byte[totalSize];
                if (readBytes(stream, header, 0, totalSize) != totalSize) {
                    throw new IOException();
                } else {
                    int offset = 0;
                    if (showProgress) {
                        // The progress total is the sum of the entry data sizes, not the header
                        // length. Two entries of 100 and 50 bytes give 150.
                        progressTotal = totalSize(header);
                        progressDone = 0;
                        GameEngine.getInstance().setProgress(0, true);
                    } else {
                        progressTotal = -1;
                    }

                    this.resources = new Hashtable(resourceCount);

                    for (int i = 0; i < resourceCount; i++) {
                        int size = readIntAt(header, offset);
                        offset += 4;
                        // Type and id are signed bytes, so ids range from -128 to 127, and a
                        // repeated id replaces the earlier entry.
                        int type = header[offset++];
                        int id = header[offset++];
                        switch (type) {
                            case 3: {
                                byte[] data;
                                readBytes(stream, data = new byte[size], 0, data.length);
                                this.resources.put(new Integer(id), new SoundPlayer(data, 1));
                                break;
                            }
                            case 5:
                                // The size field is not used for sprites, so SpriteSheet must read
                                // exactly its entry's bytes for the following entries to line up.
                                SpriteSheet sprite = new SpriteSheet(stream);
                                this.resources.put(new Integer(id), sprite);
                                System.gc();
                                break;
                            case 6: {
                                byte[] data;
                                readBytes(stream, data = new byte[size], 0, data.length);
                                this.resources.put(new Integer(id), new SoundPlayer(data, 0));
                                break;
                            }
                            case 7: {
                                // a 2-byte prefix precedes the sound data
                                readUnsignedShort(stream);
                                byte[] data;
                                readBytes(stream, data = new byte[size - 2], 0, data.length);
                                this.resources.put(new Integer(id), new SoundPlayer(data, 2));
                                break;
                            }
                            default: {
                                byte[] data;
                                // Unknown types are kept as raw bytes, which only getData returns.
                                readBytes(stream, data = new byte[size], 0, data.length);
                                this.resources.put(new Integer(id), data);
                            }
                        }
                    }

                    progressTotal = -1;
                }
            } finally {
                // The stream is closed whether loading finishes or throws.
                stream.close();
            }
        }
    }

    private static int totalSize(byte[] header) {
        int total = 0;

        // Steps through the 6-byte header entries and sums the leading size field of each.
        for (int i = 0; i < header.length; i += 6) {
            total += readIntAt(header, i);
        }

        return total;
    }

    public final SpriteSheet getSprite(int id) {
        SpriteSheet sprite;
        // An id that holds another kind of resource fails the cast with a ClassCastException
        // rather than this message.
        if ((sprite = (SpriteSheet) this.resources.get(new Integer(id))) == null) {
            throw new RuntimeException("sprite #" + id + " not loaded");
        } else {
            return sprite;
        }
    }

    public final SoundPlayer getSound(int id) {
        SoundPlayer sound;
        if ((sound = (SoundPlayer) this.resources.get(new Integer(id))) == null) {
            throw new RuntimeException("sound #" + id + " not loaded");
        } else {
            return sound;
        }
    }

    public final byte[] getData(int id) {
        byte[] data;
        if ((data = (byte[]) this.resources.get(new Integer(id))) == null) {
            throw new RuntimeException("data #" + id + " not loaded");
        } else {
            return data;
        }
    }

    public static void deleteAll() {
        try {
            // Clears the values in memory, restores the default options, then deletes every record
            // store, including all save slots.
            values.clear();
            resetOptions();
            String[] names = RecordStore.listRecordStores();

            for (int i = 0; i < names.length; i++) {
                RecordStore.deleteRecordStore(names[i]);
            }

        } catch (Exception e) {
        }
    }

    public static boolean saveExists(int slot) {
        try {
            // Opening without create throws when the slot's store does not exist, which yields
            // false.
            RecordStore.openRecordStore("save" + slot, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void writeSave(byte[] data, int slot) {
        try {
            RecordStore store;
            RecordEnumeration records;
            // Each slot keeps one record. The first record is overwritten if present, otherwise
            // one is added. Failures are ignored.
            if ((records = (store = RecordStore.openRecordStore("save" + slot, true)).enumerateRecords(null, null, false)).hasNextElement()) {
                store.setRecord(records.nextRecordId(), data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static byte[] readSave(int slot) {
        try {
            RecordStore store;
            RecordEnumeration records;
            // Returns null when the store is missing, empty or cannot be read.
            if ((records = (store = RecordStore.openRecordStore("save" + slot, false)).enumerateRecords(null, null, false)).hasNextElement()) {
                byte[] data = records.nextRecord();
                store.closeRecordStore();
                return data;
            }
        } catch (Exception e) {
        }

        return null;
    }

    public static boolean isValidOption(int option, int value) {
        if (optionValues[option] == null) {
            return false;
        } else if (optionValues[option][0].charAt(0) == '#') {
            String range;
            int dash = (range = optionValues[option][0]).indexOf('-');
            // For "#1-5", min is 1 and max is 5, so 3 is valid and 0 is not.
            int min = Integer.parseInt(range.substring(1, dash));
            int max = Integer.parseInt(range.substring(dash + 1));
            return value >= min && value <= max;
        } else {
            // A label list accepts indexes only. Option 4 has three labels, so 0 to 2 are valid.
            return value >= 0 && value < optionValues[option].length;
        }
    }

    public static boolean setOption(int option, int value) {
        // Returns false without writing when the value is unchanged or not valid.
        if (value != options[option] && isValidOption(option, value)) {
            options[option] = (byte) value;

            try {
                RecordStore store;
                RecordEnumeration records;
                if ((records = (store = RecordStore.openRecordStore("options", true)).enumerateRecords(null, null, false)).hasNextElement()) {
                    // All five option bytes are stored together as the single record of the
                    // "options" store.
                    store.setRecord(records.nextRecordId(), options, 0, options.length);
                } else {
                    store.addRecord(options, 0, options.length);
                }

                store.closeRecordStore();
            } catch (Exception e) {
            }

            if (optionValues[option][0].charAt(0) == '#') {
                // Clears the cached text so getOptionText rebuilds it from the new number.
                optionValues[option][1] = null;
            }

            return true;
        } else {
            return false;
        }
    }

    public static String getOptionText(int option) {
        if (optionValues[option] == null) {
            return null;
        } else if (optionValues[option][0].charAt(0) == '#') {
            if (optionValues[option][1] == null) {
                // For option 1 holding 3, this caches and returns "3".
                optionValues[option][1] = String.valueOf(options[option]);
            }

            return optionValues[option][1];
        } else {
            return optionValues[option][options[option]];
        }
    }

    private static void resetOptions() {
        for (int i = 0; i < options.length; i++) {
            // setOption skips values that already match, so only changed options are written. The
            // "options" store is then deleted, and loading falls back to the defaults again until
            // an option is changed.
            setOption(i, defaultOptions[i]);
        }

        try {
            RecordStore.deleteRecordStore("options");
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
        }
    }

    public static byte getOption(int option) {
        return options[option];
    }

    // Each record holds one "key=value" pair
    public static void loadValues(boolean showProgress) {
        try {
            try {
                RecordStore store = RecordStore.openRecordStore("values", false);
                progressTotal = -1;
                values = new Hashtable(store.getNumRecords());
                RecordEnumeration records = store.enumerateRecords(null, null, false);

                while (records.hasNextElement()) {
                    String entry;
                    // Splits at the first '=', so a value may contain '=' but a key may not.
                    int separator = (entry = new String(records.nextRecord())).indexOf('=');
                    values.put(entry.substring(0, separator), entry.substring(separator + 1));
                    advanceProgress(1);
                }

                store.closeRecordStore();
                progressTotal = -1;
            } catch (RecordStoreNotFoundException e) {
                // A missing store gives an empty table.
                values = new Hashtable();
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e) {
                throw new IOException(e.toString());
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }

    }

    public static void saveValues(boolean showProgress) {
        try {
            try {
                try {
                    // The whole store is replaced rather than updated, so entries removed from the
                    // table do not survive a save.
                    RecordStore.deleteRecordStore("values");
                } catch (RecordStoreNotFoundException e) {
                }

                if (values.isEmpty()) {
                    // An empty table leaves no store, which loadValues turns back into an empty
                    // table.
                    return;
                }

                progressTotal = -1;
                RecordStore store = RecordStore.openRecordStore("values", true);
                Enumeration keys = values.keys();

                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    String value = (String) values.get(key);
                    // Each entry becomes one key=value record. The order follows Hashtable
                    // enumeration, which loadValues does not rely on.
                    byte[] record = (new StringBuffer(String.valueOf(key))).append('=').append(value).toString().getBytes();
                    store.addRecord(record, 0, record.length);
                    advanceProgress(1);
                }

                store.closeRecordStore();
                progressTotal = -1;
            } catch (Exception e) {
                throw new IOException(e.toString());
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }

    }

    public static void putInt(String key, int value) {
        values.put(key, String.valueOf(value));
    }

    public static void putLines(String key, String[] lines) {
        StringBuffer joined = new StringBuffer();

        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                // Lines are joined with '\n', so {"a", "b"} is stored as "a\nb". An empty array
                // stores an empty string, which getLines returns as one empty line.
                joined.append('\n');
            }

            joined.append(lines[i]);
        }

        values.put(key, joined.toString());
    }

    private static String getValue(String key) {
        return (String) values.get(key);
    }

    public static int getInt(String key, int defaultValue) {
        String value;
        // A stored value that is not a number makes parseInt throw NumberFormatException.
        return (value = getValue(key)) != null ? Integer.parseInt(value) : defaultValue;
    }

    public static String[] getLines(String key) {
        String value;
        if ((value = getValue(key)) != null) {
            String text = value;
            int index = -1;

            int count;
            // The line count is one more than the number of line breaks. "a\n\nb" gives 3 lines:
            // "a", "" and "b".
            for (count = 1; (index = text.indexOf('\n', index + 1)) >= 0; ++count) {
            }

            String[] lines = new String[count];
            int end = -1;

            for (int i = 0; i < lines.length; i++) {
                int start = end + 1;
                // With no further break, the last line runs to the end of the text, so a trailing
                // break yields a final empty line.
                if ((end = text.indexOf('\n', start)) == -1) {
                    end = text.length();
                }

                lines[i] = text.substring(start, end);
            }

            return lines;
        } else {
            return null;
        }
    }

    private static void advanceProgress(int delta) {
        if (progressTotal > 0) {
            // With a total of 150 and 75 bytes done, the percent is 50. setProgress is called only
            // when the whole percent changes.
            int percent = (progressDone += delta) * 100 / progressTotal;
            GameEngine engine = GameEngine.getInstance();
            if (percent != engine.progress) {
                engine.setProgress(percent, true);
            }
        }

    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // This never returns normally. The RuntimeException return type lets callers write throw
        // so the compiler sees the method end, while the cast to T passes checked exceptions
        // through undeclared.
        throw (T) thrown;
    }
}
