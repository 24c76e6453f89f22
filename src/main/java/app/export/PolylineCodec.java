/*
 * Encodes sequences of integers as compact base-36 text and decodes them back. Each number's first
 * character marks its start, either an upper-case letter or a symbol from a fixed table standing
 * for a leading digit, so no separators are needed. The encoder inserts a space about every 200
 * characters, and decode treats it as a harmless break.
 */
package app.export;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PolylineCodec {

	public final StringBuilder buffer = new StringBuilder();
	public int maxLineLength = 200;
	public boolean hasNonZero;

	/**
	 * Parses any pending digits as one base-36 number and clears the builder; does nothing when
	 * the builder is empty.
	 */
	public static void flushChunk(List<Long> list, StringBuilder sb) {
		if (sb.length() != 0) {
			list.add(Long.parseLong(sb.toString(), 36));
			sb.setLength(0);
		}
	}

	/**
	 * Reads base-36 numbers. An upper-case letter or a symbol starts a new number; symbols stand for
	 * a leading digit, the second symbol set for a negative sign plus digit. '@' ends the input.
	 */
	public static List<Long> decode(String s, int start) {
		List<Long> list = new ArrayList<>();
		if (s == null)
			return list;
		StringBuilder sb = new StringBuilder();
		char c;
		for (int i = start; i < s.length(); i += 1)
			if ((c = s.charAt(i)) >= 'a' && c <= 'z' || c >= '0' && c <= '9')
				sb.append(c);
			else if (" \n\r\t\f".indexOf(c) >= 0)
				flushChunk(list, sb);
			else if (c >= 'A' && c <= 'Z') {
				flushChunk(list, sb);
				sb.append(Character.toLowerCase(c));
			} else if (c == '-') {
				flushChunk(list, sb);
				sb.append('-');
			} else {
				// A symbol's index in this table is the digit it stands for.
				int d = "%;:$(_*+<!".indexOf(c);
				if (d >= 0) {
					flushChunk(list, sb);
					sb.append("0123456789".charAt(d));
				} else {
					int e = "§,.#)=/&>?".indexOf(c);
					if (e >= 0) {
						flushChunk(list, sb);
						sb.append('-').append("0123456789".charAt(e));
					} else if (c == '@')
						break;
					else
						throw new RuntimeException("Unknown character: " + c);
				}
			}
		flushChunk(list, sb);
		return list;
	}

	public static int[] decodeToInts(String s) {
		List<Long> list = decode(s, 0);
		int[] array = new int[list.size()];
		int i = 0;
		for (Long v : list)
			array[i++] = v.intValue();
		return array;
	}

	public PolylineCodec appendBase36(long v) {
		if (v != 0)
			hasNonZero = true;
		String s = Long.toString(v, 36), digit;
		// the first character marks the start of a number: upper-case letter or symbol for a digit
		if ((digit = s.substring(0, 1)).equals("-")) {
			// A letter after the minus already marks a new number, so only a digit is swapped for
			// its negative symbol. For example, -10 stays "-a", while -5 becomes a single symbol.
			int code = s.charAt(1);
			if (code < 'a' || code > 'z')
				s = "§,.#)=/&>?".charAt(code - '0') + s.substring(2);
		} else if (digit.charAt(0) < 'a' || digit.charAt(0) > 'z')
			s = "%;:$(_*+<!".charAt(digit.charAt(0) - '0') + s.substring(1);
		else
			s = Character.toUpperCase(digit.charAt(0)) + s.substring(1);
		// Breaks the line with a space and moves the limit to 200 past the new end.
		if (buffer.length() + s.length() > maxLineLength) {
			buffer.append(' ');
			maxLineLength = buffer.length() + 200;
		}
		buffer.append(s);
		return this;
	}

	public void reset() {
		buffer.setLength(0);
		maxLineLength = 200;
		hasNonZero = false;
	}

	public String encodeDeltas(short[] array) {
		if (array == null || array.length == 0)
			return "";
		reset();
		short oldValue = -1;
		// The first value is written as is and each later one as its difference from the previous:
		// 100, 103, 101 gives 100, 3, -2.
		for (int i = 0; i < array.length; i += 1) {
			short newValue = array[i];
			if (i == 0)
				appendBase36(newValue);
			else
				appendBase36(newValue - oldValue);
			oldValue = newValue;
		}
		return toString();
	}

	@Override
	public String toString() {
		return buffer.toString();
	}

}
