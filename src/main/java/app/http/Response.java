/*
 * Holds one call's connection, status code, message and body data.
 */
package app.http;

import java.net.HttpURLConnection;

/**
 * Represents an HTTP response along with its body. 
 */
public class Response<T> {
	public HttpURLConnection connection;
	
	public int code;
	public String message;
	public Object tag;
	public T data;
	
	// ------------------------------------------------------------------------
	
	public Response(Request request) {
		super();
	}

	// ------------------------------------------------------------------------

	public boolean isSuccess() {
		// Integer division keeps only 200 to 299: 204 / 100 is 2, while 304 / 100 is 3.
		return code / 100 == 2;
	}

}
