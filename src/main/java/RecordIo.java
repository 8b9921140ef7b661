import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The signed-in user's record store, written by SaveRecordThread: records 1 portal url, 2 user,
 * 3 session key, 4 save flag, 5 server name, 6 host name, 7 payload.
 */
final class RecordIo {

	static final String STORE = "portal";

	public static void writeString(RecordStore store, int recordId, String s) throws RecordStoreException, UnsupportedEncodingException {
		writeBytes(store, recordId, (s != null) ? s.getBytes("UTF-8") : null);
	}

	// Records are never deleted, so the ids below getNextRecordID all exist
	public static void writeBytes(RecordStore store, int recordId, byte[] b) throws RecordStoreException {
		int n = (b != null) ? b.length : 0;
		if (recordId < store.getNextRecordID())
			store.setRecord(recordId, b, 0, n);
		else
			store.addRecord(b, 0, n);
	}

	// user, session key and save flag; null when no user is stored
	public static String[] readUserInfo() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, false);
			String[] info = new String[3];
			for (int i = 0; i < 3; ++i)
				info[i] = new String(store.getRecord(i + 2), "UTF-8");
			return info;
		}
		catch (Exception x) {
			return null;
		}
		finally {
			MidletApp.closeStore(store);
		}
	}

}
