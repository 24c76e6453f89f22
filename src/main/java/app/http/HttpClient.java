/*
 * Sends a single HTTP request over HttpURLConnection and fills a Response with its status, message
 * and body. doRequest opens the connection, applies timeouts and merged headers, writes a body
 * with writeStream or writeBytes for POST and PUT, then reads the success or error stream. Static
 * DEFAULT_HEADERS, timeouts and maxChunk apply to every client, while headers, baseUrl,
 * defaultFollowRedirects and retryPolicy belong to one instance. When the caller asks for an
 * InputStream, the stream and connection stay open, and closing the returned stream disconnects.
 */
package app.http;

import i.v.v;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.StringUtils;

/**
 * Simple HTTP client.
 * 
 * <p>Intended for web services but also accepts InputStreams and Files as
 * request bodies to combine them with headers and/or query string.
 *
 * <h3>Implementation</h3>
 * <p>Uses {@link HttpURLConnection}.
 */
public class HttpClient {
	
	/**
	 * Applied first by mergeHeaders, so a client or request header with the same key replaces it;
	 * being static and mutable, a change here affects every client.
	 */
	public static final Map<String, Object> DEFAULT_HEADERS = new LinkedHashMap<>();

	/**
	 * Milliseconds: 10 * 1000 is 10 s to connect and 3 * 60 * 1000 is 180000 ms to read; a
	 * request's own value wins, and when both are null applyTimeouts leaves the connection's
	 * setting alone.
	 */
	public static Integer DEFAULT_CONNECT_TIMEOUT 	= 10 * 1000;
	public static Integer DEFAULT_READ_TIMEOUT 		= 3 * 60 * 1000;
	
	/** 
	 * Passed on when the request body is encoded; -1 by default.
	 */  
	public static int maxChunk = -1; 

	/** 
	 * If not-null, it is prepended to all relative URIs when resolved. Does not affect absolute URIs.
	 */
	public  String baseUrl;

	/** 
	 * Stores headers for all subsequent calls.
	 * Null until a header is set.
	 */
	public Map<String, Object> headers;
	
	/**
	 * Copied into each new Request by its constructor; null leaves the connection's redirect
	 * setting unchanged, since doRequest only sets it when non-null.
	 */
	public Boolean defaultFollowRedirects;
	
	/**
	 * Request.execute fills this with RetryPolicy.INSTANCE when it is null before a retried call.
	 */
	public RetryPolicy retryPolicy;
	
	// ------------------------------------------------------------------------
	
	/**
	 * Performs a single HTTP call without retry.
	 */
    public final <T> Response<T> doRequest(Request request, Class<T> classOfT) {
		Response<T> response = new Response<T>(request);
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		// Cleared only when an InputStream result is handed to the caller; the finally block uses
		// it to decide whether to close the stream and disconnect.
		boolean closeStream = true;

        try {
        	// The URL is used as given and not passed through resolveUrl, so a relative path makes
        	// new URL throw, and that error ends up wrapped in RequestException.
        	String uri = request.url;
        	if (request.method == Request.HttpMethod.GET) {
        		if (uri.contains("?"))
        			; // no-op
        	}

        	// --- Connect --- 
        	URL nativeUrl = new URL(uri);
        	connection = (HttpURLConnection) nativeUrl.openConnection();
        	connection.setRequestMethod(request.method.name());
        	
        	if (request.followRedirects != null) {
	        	connection.setInstanceFollowRedirects(request.followRedirects);
        	}
        	connection.setUseCaches(false);
        	
        	// Don't define DoOutput here. When 'get' we don't use it.
        	
	        // --- Parameters --- 
        	applyTimeouts(request, connection);

        	// The request's params serve as request headers here; mergeHeaders can return null
        	// when no headers are set anywhere.
        	Map<String, Object> headers = mergeHeaders(request.params);
        	v.setHeaders(connection, headers);
        	
            // Accept JSON by default when JSON is expected
            if (JSONObject.class.equals(classOfT)
                    || JSONArray.class.equals(classOfT)) {
	            // An Accept already present among the connection's request properties is kept;
	            // application/json is added only when none is set.
	            if (!connection.getRequestProperties().containsKey("Accept")) {
	                v.setHeader(connection, "Accept", "application/json");
	            }
            }
            
        	// --- Body ---
        	if (request.method == Request.HttpMethod.GET || request.method == Request.HttpMethod.DELETE) {
        		// none
        		connection.connect();
        	} else {
                if (request.streamBody) {
                    v.prepareStreamedBody(connection, request, false);
                    // HttpURLConnection rejects getOutputStream with a ProtocolException unless
                    // doOutput is true; the body is copied without gzip.
                    connection.setDoOutput(true);
                    writeStream(connection, request.body, false);
                } else {
                    byte[] bodyBytes = v.bodyBytes(connection, request, false, maxChunk);
                    // A null result means no body: output is never enabled and the request goes
                    // out without one.
                    if (bodyBytes != null) {
                        connection.setDoOutput(true);
                        writeBytes(connection, bodyBytes);
                    }
                }
            }
        	
        	// --- Execute --- 
        	response.connection = connection;
        	response.code = connection.getResponseCode();
        	response.message = connection.getResponseMessage();
        	// Codes outside 200 to 299 read the error stream, which HttpURLConnection may return
        	// as null when the server sent no body.
        	inputStream = response.isSuccess() ? connection.getInputStream() : connection.getErrorStream();
        	
            // decode according to the Content-Encoding header
            inputStream = v.decodedBody(connection.getContentEncoding(), inputStream);

            if (classOfT == InputStream.class) {
            	inputStream = new ClosingInputStream(connection, inputStream);
            }

            if (response.isSuccess()) {
                v.readBody(classOfT, response, inputStream);
            } else {
            	v.readErrorBody(classOfT, response, inputStream);
            }

			// InputStream on return must not be closed; the caller closes it
            if (classOfT == InputStream.class) {
            	closeStream = false;
            }
        	
        } catch (RequestException e) {
			// RequestException passes through unchanged; any other failure, such as an IOException
			// or a malformed URL, is wrapped, so callers handle one unchecked type and
			// Request.execute can inspect its cause.
			throw e;
		} catch (Exception e) {
			throw new RequestException(e);
        } finally {
            // An exception thrown before closeStream is cleared still reaches this cleanup, so the
            // stream and connection are released even when the caller wanted an InputStream.
            if (closeStream) {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ignored) {}
				}

				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception ignored) {}
				}
			}
		}
        return response;
    }
	
    // ------------------------------------------------------------------------
	
    public final String resolveUrl(String pathOrUri) {
    	if (pathOrUri == null) {
    		throw new IllegalArgumentException(
    				"pathOrUri must not be null");
    	}
    	if (! (pathOrUri.startsWith("http://") || pathOrUri.startsWith("https://"))) {
    		String urlBase = baseUrl;
    		if (urlBase == null) {
    			urlBase = null;
    		}
    		if (urlBase != null) {
    			pathOrUri = StringUtils.concat(urlBase, pathOrUri);
    		}
    	}
    	return pathOrUri;
    }
	    
    /**
     * Merges default, client's and request's headers.
     */
	public Map<String, Object> mergeHeaders(Map<String, Object> params) {
		// Precedence rises from DEFAULT_HEADERS to the client's headers to params: defaults {A=1},
		// client {A=2, B=3} and params {B=4} give {A=2, B=4}. When only params is non-null, that
		// same map is returned; when all three are empty, the result is null.
		Map<String, Object> headers = null;
		if (! DEFAULT_HEADERS.isEmpty()) {
			headers = new LinkedHashMap<String, Object>();
			headers.putAll(DEFAULT_HEADERS);
		}
		if (this.headers != null) {
			if (headers == null) {
				headers = new LinkedHashMap<String, Object>();
			}
			headers.putAll(this.headers);
		}
		if (params != null) {
			if (headers == null) {
				headers = params;
			} else {
				headers.putAll(params);
			}
		}
		return headers;
	}
	
	// ------------------------------------------------------------------------
	
	public void setHeader(String key, Object value) {
		// The map is created on the first call; a null value removes the key, and whatever is
		// stored here reaches every later request through mergeHeaders.
		if (headers == null) {
			headers = new HashMap<String, Object>();
		}
		if (value == null) {
			headers.remove(key);
		} else {
			headers.put(key, value);
		}
	}

	// ------------------------------------------------------------------------
	
	public final void applyTimeouts(Request request, HttpURLConnection connection) {
		if (request.connectTimeout != null || DEFAULT_CONNECT_TIMEOUT != null) {
			int timeout = request.connectTimeout != null ? request.connectTimeout : DEFAULT_CONNECT_TIMEOUT;
			connection.setConnectTimeout(timeout);
		}
		if (request.readTimeout != null || DEFAULT_READ_TIMEOUT != null) {
			int timeout = request.readTimeout != null ? request.readTimeout : DEFAULT_READ_TIMEOUT;
			connection.setReadTimeout(timeout);
		}
	}
	
	/*
	 * Copies a File or InputStream body to the connection, optionally gzipped.
	 */
	public final void writeStream(HttpURLConnection connection, Object body, boolean gzip) 
			throws IOException {
		InputStream bodyStream;
		boolean closeBodyStream;
		// The body must be a File or an InputStream: a File is opened here and closed in finally,
		// while a caller's InputStream is read to its end but left open for its owner.
		if (body instanceof File) {
			closeBodyStream = true;
			bodyStream = new FileInputStream((File) body);
		} else {
			closeBodyStream = false;
			bodyStream = (InputStream) body;
		}
		OutputStream os = null;
		try {
			os = connection.getOutputStream();
			if (gzip) {
				// Closing the GZIPOutputStream in finally writes the gzip trailer; flush alone
				// does not finish the compressed data.
				os = new GZIPOutputStream(os);
			}
		    byte[] buffer = new byte[1024];
		    int noOfBytesRead;
		    while ((noOfBytesRead = bodyStream.read(buffer)) != -1) {
		    	os.write(buffer, 0, noOfBytesRead);
		    }
		    os.flush();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception ignored) {	}
			}
			if (bodyStream != null && closeBodyStream) {
				try {
					bodyStream.close();
				} catch (Exception ignored) {	}
			}
		}
	}
	
	public final void writeBytes(HttpURLConnection connection, byte[] bodyBytes) throws IOException  {
		OutputStream os = null;
		try {
			os = connection.getOutputStream();

			// The whole array goes out in one write; errors from close are ignored, but write and
			// flush errors propagate.
			os.write(bodyBytes);
			os.flush();
			
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception ignored) {}
			}
		}
	}
	
	
	/**
	 * Disconnects the connection when the stream is closed.
	 */
	public static class ClosingInputStream 
			extends FilterInputStream {

		public final HttpURLConnection connection;

		public ClosingInputStream(HttpURLConnection connection, InputStream stream) {
			super(stream);
			this.connection = connection; 
		}

		@Override
		public void close() throws IOException {
			// Because of finally, disconnect runs even when closing the underlying stream throws,
			// so whoever receives this stream owns the connection.
			try {
				super.close();
			} finally {
				connection.disconnect();
			}
		}
		
	}

}
