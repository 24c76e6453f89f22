/*
 * Holds the settings for one call and runs it through client.doRequest with a JSONObject result.
 * execute makes one attempt when maxRetries is 0 and otherwise up to maxRetries + 1 attempts. It
 * retries on selected status codes or on connection resets and timeouts. When failOnError is set,
 * it then turns a non-2xx result into a RequestException.
 */
package app.http;

import java.net.SocketTimeoutException;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Builder for HTTP requests.
 */
public class Request {
	public final HttpClient client;
	public final HttpMethod method;
	public final String url;
	public Map<String, Object> params;
	
	public Integer connectTimeout;
	public Integer readTimeout;
	public int maxRetries;
	public boolean retryBackoff;
	public Boolean followRedirects;

	/** Use the raw Object for the body -- intended to be a File or InputStream
	 * @see #streamBody */
	public Object body;
	public boolean streamBody;
	public boolean failOnError;

	// ------------------------------------------------------------------------

	public Request(HttpClient client, HttpMethod method, String url) {
		this.client = client;
		this.method = method;
		this.url = url;
		// New requests start with the client's redirect default and may override it per request.
		this.followRedirects = client.defaultFollowRedirects;
	}

	// ------------------------------------------------------------------------

	public Response<JSONObject> execute() {
		if (client == null)
			throw new NullPointerException();

		Response<JSONObject> response = null;

		if (maxRetries != 0) {
			if (client.retryPolicy == null) {
				client.retryPolicy = RetryPolicy.INSTANCE;
			}

			// The last attempt's response is returned as is, even a 503; a negative maxRetries
			// runs no attempt and ends in the IllegalStateException below.
			for (int attemptCount = 0; attemptCount <= maxRetries; attemptCount++) {
				try {
					response = client.doRequest(this, JSONObject.class);
					if (attemptCount >= maxRetries) break;

					// only 503, 504 and codes from 520 up are worth another attempt
					int code = response.code;
					if (code != 503 && code != 504 && code < 520) {
						break;
					}
				} catch (RequestException e) {
					if (attemptCount >= maxRetries) throw e;

					// retry only on connection resets and timeouts
					Throwable cause = e.getCause();
					boolean retry = cause != null
							&& ((cause instanceof SSLException
									&& cause.toString().toLowerCase().contains("connection reset by peer"))
								|| cause instanceof SocketTimeoutException);
					if (!retry)
						throw e;
				}

				try {
					if (retryBackoff) {
						int[] delays = RetryPolicy.RETRY_DELAYS_SECONDS;
						// The delay is indexed by attempt and sticks at the last entry: after
						// attempt 0 it waits 1 s, after attempt 3 it waits 7 s, and from attempt 8
						// on it waits 120 s; without retryBackoff, retries follow at once.
						long retryDelay = delays[Math.min(attemptCount, delays.length - 1)] * 1000L;
						Thread.sleep(retryDelay);
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag before wrapping, so callers further up still see
					// the interruption.
					Thread.currentThread().interrupt();
					throw new RequestException(e);
				}
			}

		} else {
			response = client.doRequest(this, JSONObject.class);
		}

		if (response == null)
			throw new IllegalStateException();

		if (failOnError && !response.isSuccess())
			throw new RequestException("Request failed: " + response.code + " " + response.message, response);

		return response;
	}

	// ------------------------------------------------------------------------
	
	/**
	 * HTTP 1.1 verb supported by this client.
	 */
	public static enum HttpMethod {
		GET,
		POST,
		PUT,
		DELETE
	}

}
