/*
 * Shared zero-length byte array and the runtime Class object of byte arrays.
 */
package app.http;

public class Defaults {
	
	public static final byte[] EMPTY_BYTES = new byte[0];
	public static final Class ownerClass = EMPTY_BYTES.getClass();
}
