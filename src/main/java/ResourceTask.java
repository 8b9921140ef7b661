/*
 * Background task that sends one request for a URI and parameters through
 * MidletApp.performRequest, acting as its listener and forwarding each response to the app's
 * handleResponse.
 */
import java.io.InputStream;

final class ResourceTask extends TaskRunner implements ResponseListener
{

	private final String uri;

	private final String params;

	public ResourceTask(MidletApp owner, String uri, String params)
	{
		super(owner);
		this.uri = uri;
		this.params = params;
	}

	protected final void execute()
	{
		MidletApp.performRequest(app, this, uri, params);
	}

	public final void onResponse(int responseCode, String mimeType, String contentCharset, InputStream is)
	{
		app.handleResponse(responseCode, mimeType, contentCharset, is);
	}

}
