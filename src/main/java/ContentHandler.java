/*
 * Contract for objects fed content from a stream, with attributes, MIME type and length, plus
 * pause and resume calls.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

interface ContentHandler {

	public void loadContent(Hashtable attrs, String mimeType, long length,
	    InputStream is) throws IOException;

	public void onResume();

	public void onPause();
}
