/*
 * Background thread that writes a saved session into a record store. The URL, five strings and a
 * byte payload go into records 1 to 7 in that order. Any exception is kept for getError rather
 * than thrown, and a save flag of "0" skips writing entirely.
 */
import javax.microedition.rms.RecordStore;

final class SaveRecordThread extends Thread {

    private String storeName, url;

    String userId, sessionKey, saveFlag, serverName, hostName;

    byte[] payload;

    private Exception error;

    public SaveRecordThread(final String storeName, final String url, final String userId, final String sessionKey, final String saveFlag, final String serverName, final String hostName, final byte[] payload) {
        this.storeName = storeName;
        this.url = url;

        this.userId = userId;
        this.sessionKey = sessionKey;
        this.saveFlag = saveFlag;
        this.serverName = serverName;
        this.hostName = hostName;

        this.payload = payload;
    }

    public final void run() {
        if ("0".equals(saveFlag)) {
            return;
        }

        RecordStore store = null;

        try {
            // Passing true creates the store on the first save. The finally block closes the store
            // whether or not a write fails.
            store = RecordStore.openRecordStore(storeName, true);

            Thread.yield();

            RecordIo.writeString(store, 1, url);

            RecordIo.writeString(store, 2, userId);
            RecordIo.writeString(store, 3, sessionKey);
            RecordIo.writeString(store, 4, saveFlag);
            RecordIo.writeString(store, 5, serverName);
            RecordIo.writeString(store, 6, hostName);

            Thread.yield();

            RecordIo.writeBytes(store, 7, payload);

            // Releasing the reference after the write lets the payload be collected while the
            // thread object is still held.
            payload = null;
        } catch (final Exception ex) {
            error = ex;
        } finally {
            MidletApp.closeStore(store);
        }
    }

    public final Exception getError() {
        return error;
    }
}
