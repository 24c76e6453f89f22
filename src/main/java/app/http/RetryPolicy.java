package app.http;

/**
 * Delays between the automatic retries of a request.
 */
public class RetryPolicy {
	
	/**
	 * Indexed by attempt number. Attempts past the end reuse the last entry, 120 s.
	 */
	public static final int[] RETRY_DELAYS_SECONDS = new int[] {
			1, 2, 4, 7, 12, 20, 30, 60, 120 };
	
	public static final RetryPolicy INSTANCE = new RetryPolicy();

}
