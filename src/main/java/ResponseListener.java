/*
 * Called by performRequest with status, bare type, charset and body, which is null unless 200.
 */
import java.io.InputStream;

interface ResponseListener {

	public void onResponse(int responseCode, String mimeType, String contentCharset, InputStream is);

}
