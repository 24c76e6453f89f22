/*
 * Unchecked exception wrapping request failures; Request.execute also throws one for non-2xx
 * responses when failOnError is set.
 */
package app.http;

/**
 * Unchecked (RuntimeException) exception for failed HTTP requests.
 */
public class RequestException
		extends RuntimeException {

	public RequestException(String msg) {
		super(msg);
	}

	public RequestException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public RequestException(Throwable cause) {
		super(cause);
	}

	public RequestException(String msg, final Response response) {
		super(msg);
	}

}
