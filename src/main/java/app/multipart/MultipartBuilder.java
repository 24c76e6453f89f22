/*
 * Builds a multipart/form-data body in memory. The constructor fixes a random boundary, and each
 * addField call appends one part (delimiter line, Content-Disposition header, blank line, value),
 * with every line written by writeLine and ended with CRLF.
 */
package app.multipart;

import app.device.RandomIds;
import app.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class MultipartBuilder {

	public static final Charset UTF8 = Charset.forName("UTF-8");
	public final String boundary;
	public final ByteArrayOutputStream buffer;
	public boolean closed;

	public MultipartBuilder() {
		StringBuilder b = new StringBuilder(50);
		b.append("===sample-Multipart_");
		// The boundary is 54 characters: the 20-character prefix, 31 random alphanumeric
		// characters and the closing "===".
		RandomIds.appendRandomChars(RandomIds.ALPHANUMERIC, 31, b);
		b.append("===");
		boundary = b.toString();

		buffer = new ByteArrayOutputStream(8 * 1024);
	}

	public MultipartBuilder addField(String name, String value) {
		if (closed) throw new IllegalStateException("Multipart already closed");
		writeLine(StringUtils.newBuilder("--").append(boundary).toString());
		writeLine("Content-Disposition: form-data; name=\"" + name + '"');
		writeLine(null); // no part-headers, thus an "empty" line follows
		writeLine(value);
		return this;
	}

	/**
	 * A null or empty text writes just the CRLF, which is how addField produces the blank line
	 * that ends a part's headers.
	 */
	public final void writeLine(String txt) {
		try {
			if (txt != null && txt.length() > 0) buffer.write(txt.getBytes(UTF8));
			buffer.write('\r');
			buffer.write('\n');
		} catch (IOException e) {
			throw new IllegalStateException(e); // should never be thrown for ByteArrayOutputStream
		}
	}
}
