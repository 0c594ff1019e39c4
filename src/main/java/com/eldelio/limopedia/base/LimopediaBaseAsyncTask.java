/*
 * Runs one HTTP call to the app's API on a background thread, with or without a token, and turns
 * the reply into a single result string. doInBackground builds the request for the chosen method
 * and adds JSON headers, the optional token and the query string. It then checks connectivity,
 * executes with a fresh client and reads the body into responseString. onResponse dispatches on
 * the status code to overridable hooks and sets isSuccess, while network failures yield the
 * server_unreachable message. Back on the UI thread, onPostExecute logs the user out when a 401
 * marked the call unauthorized; otherwise it runs the general hook and then the success or failure
 * hook.
 */
package com.eldelio.limopedia.base;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPatch;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.eldelio.limopedia.R;
import com.eldelio.limopedia.objects.User;
import com.eldelio.limopedia.utils.ConnectionUtils;
import com.eldelio.limopedia.utils.Token;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses pass the method and whether a token is needed, set requestURL, extras or parameters
 * before initRequest runs, and override the status and post-execute hooks to shape the result
 * string.
 */
public abstract class LimopediaBaseAsyncTask extends
		AsyncTask<Void, Void, String> {
	public static final String AUTH_TOKEN = "auth_token";
	public static final String LOGIN_REQUIRED = "login_required";
	public static final String ERROR_CODE = "error_code";
	public static final String MESSAGE = "message";
	public static final String RESULT = "result";
	public static final String CANCEL = "cancel";
	public static final String BEFORE = "before";
	public static final String AFTER = "after";
	public static final String PER_PAGE = "per_page";
	public static final String KEY_TYPE = "type";

	public static final String UNKNOWN_RESPONSE = "Unknown Server Response";
	public static final String TAG = LimopediaBaseAsyncTask.class.getName();
	public static final String ERROR = "error";
	protected Context mContext;
	protected JSONObject extras;
	/**
	 * Read once from a string resource; requestURL is appended to it for every request method.
	 */
	public final String SERVER_URL;
	HttpClient client;
	RequestType requestType;
	private boolean needsLogin;
	public HttpRequestBase request;
	public String requestURL;
	int errorCode;
	protected int responseStatusCode;
	/**
	 * Holds values already URL-encoded by addParameter; a repeated key replaces the earlier value.
	 */
	private HashMap<String, String> queryParameters = new HashMap<String, String>();
	HttpResponse response = null;
	protected String responseString = null;
	protected String body = "";

	/**
	 * Cleared only by onStatusUnAuthorized when a 401 body parses as JSON; onPostExecute then
	 * takes the logout path instead of the usual hooks.
	 */
	private boolean isAuthorized = true;

	/**
	 * Set by onResponse for the status codes it lists. It stays false on network errors and on
	 * unlisted codes, which then go to the fail UI.
	 */
	public boolean isSuccess;

	public LimopediaBaseAsyncTask(Context con, JSONObject extras,
			boolean needsLogin, RequestType r) {
		mContext = con;
		this.extras = extras;
		this.needsLogin = needsLogin;
		this.requestType = r;
		// The context must be non-null because the base URL comes from its resources.
		SERVER_URL = mContext.getString(R.string.app_company_api_url);
	}

	@Override
	protected String doInBackground(Void... params) {
		// Runs before initRequest, so whatever it sets reaches the request. addToken must follow
		// initRequest because it writes to request, and buildURI comes last so that the auth_token
		// parameter lands in the query string.
		doInBackgroundPreExecute();

		request = initRequest();
		setRequestHeaders();
		if (needsLogin)
			addToken();
		buildURI();
		try {
			// the query string may carry the auth token, so it is not logged
			Log.v("Request", request.getMethod() + " " + SERVER_URL + requestURL);
			Header[] headers = request.getAllHeaders();
			for (int i = 0; i < headers.length; i++) {
				if ("Authorization".equalsIgnoreCase(headers[i].getName()))
					continue;
				Log.v("Header: " + headers[i].getName(), headers[i].getValue());
			}
			// The offline case throws a plain Exception, which the last catch turns into the
			// server_unreachable message with isSuccess false.
			if (!ConnectionUtils.isNetworkAvailable(mContext)) {
				throw new Exception(mContext.getString(R.string.server_unreachable));
			}
			client = new DefaultHttpClient();

			// Connect and read timeouts are both 10000 ms, i.e. 10 seconds each.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
			response = client.execute(request);
			responseStatusCode = response.getStatusLine().getStatusCode();
			Log.v(TAG, "" + responseStatusCode);
			// A response without an entity yields the text "none" rather than null, so logging and
			// the JSON parsing in the status hooks always get a string.
			if (response.getEntity() != null)
				responseString = EntityUtils.toString(response.getEntity());
			else
				responseString = "none";

			Log.v(TAG, responseString);
			return onResponse();
		} catch (SocketException e) {
			e.printStackTrace();
			if (!isCancelled()) {
				return mContext.getString(R.string.server_unreachable);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (!isCancelled()) {
				return mContext.getString(R.string.server_unreachable);
			}
		}

		catch (Exception e) {
			e.printStackTrace();
			if (!isCancelled()) {
				isSuccess = false;
				return mContext.getString(R.string.server_unreachable);
			}
		} finally {
			// Releases the connections of this one-shot client whether the call succeeded or
			// threw.
			if (client != null)
				client.getConnectionManager().shutdown();
		}
		return null;

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (!isAuthorized)
			dealWithUnAuthorizedUser();
		else {
			onPostExecuteGeneral(result);
			if (isSuccess)
				onPostExecuteSuccessUI(result);
			else
				onPostExecuteFailUI(result);
		}
	}

	@Override
	protected void onCancelled(String result) {
		// Keeps the activity's load counter balanced when a task stops early.
		if (mContext instanceof LimopediaBaseActivity)
			((LimopediaBaseActivity) mContext).hideLoading();
		super.onCancelled(result);
	}

	public void onPostExecuteGeneral(String result) {
	}

	public void onPostExecuteSuccessUI(String result) {
	}

	/**
	 * Default failure handling shows the result string, such as a server message or
	 * server_unreachable, as a long toast.
	 */
	public void onPostExecuteFailUI(String result) {
		Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows the please_login message and hands off to User.kickout; none of the post-execute hooks
	 * run on this path.
	 */
	private void dealWithUnAuthorizedUser() {
		Toast.makeText(mContext, mContext.getString(R.string.please_login),
				Toast.LENGTH_LONG).show();
		User.kickout(mContext);
	}

	/**
	 * GET and DELETE carry no body. POST, PUT and PATCH share createPostBody, and an encoding
	 * failure leaves them without one.
	 */
	protected HttpRequestBase initRequest() {
		HttpRequestBase request = null;
		switch (requestType) {
		case GET:
			request = new HttpGet(SERVER_URL + requestURL);
			break;

		case POST:
			request = new HttpPost(SERVER_URL + requestURL);

			try {
				((HttpPost) request).setEntity(createPostBody());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;

		case PUT:
			request = new HttpPut(SERVER_URL + requestURL);

			try {
				((HttpPut) request).setEntity(createPostBody());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			break;
		case PATCH:
			request = new HttpPatch(SERVER_URL + requestURL);

			try {
				((HttpPatch) request).setEntity(createPostBody());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;

		case DELETE:
			request = new HttpDelete(SERVER_URL + requestURL);
			break;
		}

		return request;
	}

	/**
	 * Null extras send an empty object "{}"; otherwise extras are sent as UTF-8 JSON, which
	 * matches the Content-type set in setRequestHeaders.
	 */
	public HttpEntity createPostBody() throws UnsupportedEncodingException {
		JSONObject json = new JSONObject();
		if (extras != null) {
			json = extras;
		}

		return new ByteArrayEntity(json.toString().getBytes("UTF-8"));
	}

	protected void doInBackgroundPreExecute() {
	}

	public void setRequestHeaders() {
		request.setHeader("Accept", "application/vnd.limopedia.v1");
		request.setHeader("Content-type", "application/json");

	}

	/**
	 * Sends the same token twice: in the Authorization header as Token token="..." and as the
	 * auth_token query parameter that buildURI appends.
	 */
	public void addToken() {
		String token = Token.getToken(mContext);
		request.setHeader("Authorization", "Token token=\"" + token + "\"");
		addParameter(AUTH_TOKEN, token);
	}

	/**
	 * Encodes with the platform default charset before storing, so a value like "a b" is stored as
	 * "a+b".
	 */
	public void addParameter(String key, String value) {
		try {
			value = URLEncoder.encode(value, Charset.defaultCharset()
					.displayName());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		queryParameters.put(key, value);
	}

	/**
	 * Parameter order follows HashMap iteration order. Example: a URI ending /rides with only
	 * auth_token=abc becomes /rides?auth_token=abc& and is trimmed to /rides?auth_token=abc. A
	 * URISyntaxException leaves the request's URI unchanged.
	 */
	public void buildURI() {
		String url = request.getURI().toString();
		url += "?";

		Set<String> params = queryParameters.keySet();

		for (String key : params) {
			String value = queryParameters.get(key);
			url += key + "=" + value + "&";
		}
		// drops the trailing '&', or the '?' when there are no parameters
		url = url.substring(0, url.length() - 1);

		try {
			request.setURI(new URI(url));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------
	// Requests Statuses
	// -----------------------------

	protected String onResponse() {
		// 200, 201, 202 and 204 set isSuccess; 401, 404, 422, 500 and 504 clear it, and each case
		// returns its hook's result. Any other code returns the raw body and leaves isSuccess as
		// it was, which is false for a fresh task.
		String result;
		switch (responseStatusCode) {
		case 200:
			isSuccess = true;
			result = onStatusOK();
			break;
		case 201:
			isSuccess = true;
			result = onStatusCreated();
			break;
		case 202:
			isSuccess = true;
			result = onStatusAccepted();
			break;
		case 204:
			isSuccess = true;
			result = onStatusNoContent();
			break;
		case 401:
			isSuccess = false;
			result = onStatusUnAuthorized();
			break;
		case 404:
			isSuccess = false;
			result = onStatusNotFound();
			break;
		case 500:
			isSuccess = false;
			result = onStatusInternalServerError();
			break;
		case 422:
			isSuccess = false;
			result = onStatusUnprocessableEntity();
			break;
		case 504:
			isSuccess = false;
			result = onStatusGatewayTimedOut();
			break;
		default:
			result = responseString;
			break;
		}
		return result;
	}

	public String onStatusUnprocessableEntity() {
		return responseString;
	}

	/**
	 * Uses the "message" field of the JSON body. Falls back to server_unreachable when the body is
	 * not JSON or lacks that field.
	 */
	public String onStatusInternalServerError() {
		String errorMSG;
		try {
			JSONObject msg = new JSONObject(responseString);
			errorMSG = msg.getString(MESSAGE);
		} catch (JSONException e) {
			e.printStackTrace();
			errorMSG = mContext.getString(R.string.server_unreachable);
		}
		return errorMSG;
	}

	/**
	 * Extracts the message the same way as onStatusInternalServerError.
	 */
	public String onStatusNotFound() {
		String errorMSG;
		try {
			JSONObject msg = new JSONObject(responseString);
			errorMSG = msg.getString(MESSAGE);
		} catch (JSONException e) {
			e.printStackTrace();
			errorMSG = mContext.getString(R.string.server_unreachable);
		}
		return errorMSG;
	}

	public String onStatusNoContent() {
		return responseString;
	}

	public String onStatusOK() {
		return responseString;
	}

	/**
	 * Returns a fixed text and ignores the body.
	 */
	public String onStatusGatewayTimedOut() {
		return "Gateway timed out";
	}

	public String onStatusAccepted() {
		return responseString;
	}

	/**
	 * isAuthorized is cleared as soon as the body parses, so a JSON body missing error_code or
	 * message still triggers the logout path. A non-JSON body keeps isAuthorized true and sends
	 * please_login to the fail UI instead.
	 */
	public String onStatusUnAuthorized() {
		String errorMSG;
		try {

			JSONObject msg = new JSONObject(responseString);
			isAuthorized = false;
			errorCode = msg.getInt(ERROR_CODE);
			errorMSG = msg.getString(MESSAGE);

		} catch (JSONException e) {

			e.printStackTrace();
			errorMSG = mContext.getString(R.string.please_login);
		}
		return errorMSG;
	}

	public String onStatusCreated() {
		return responseString;
	}

	// ------------------------------------------------------
	// Request Types
	// --------------

	public enum RequestType {
		/**
		 * initRequest switches on this to pick the HTTP method class.
		 */
		GET, POST, PUT, DELETE, PATCH
	}

}
