package unnamed;

/**
 * Mutable text of the string table and the screens. format fills in the markers %0 to %9 of a
 * text with its arguments.
 */
public final class TextBuffer {
	private char[] chars;
	private int    length;

	public TextBuffer() {
		this(16);
	}

	public TextBuffer(int capacity) {
		chars = new char[capacity];
	}

	public TextBuffer(String text) {
		this(text.length());
		append(text);
	}

	public final int length() {
		return length;
	}

	// Grows with '\0' characters or cuts the text
	public final void setLength(int newLength) {
		ensureCapacity(newLength);
		for (int i = length; i < newLength; i++) {
			chars[i] = 0;
		}
		length = newLength;
	}

	public final void setCharAt(int index, char c) {
		chars[index] = c;
	}

	public final TextBuffer append(String text) {
		int n = text.length();
		ensureCapacity(length + n);
		text.getChars(0, n, chars, length);
		length += n;
		return this;
	}

	public final TextBuffer append(TextBuffer text) {
		int n = text.length;
		ensureCapacity(length + n);
		System.arraycopy(text.chars, 0, chars, length, n);
		length += n;
		return this;
	}

	public final TextBuffer appendInt(int value) {
		return append(String.valueOf(value));
	}

	// A new buffer holding this text followed by the other; neither changes
	public final TextBuffer concat(TextBuffer text) {
		return copy().append(text);
	}

	public final TextBuffer copy() {
		return new TextBuffer(length).append(this);
	}

	// A new buffer holding this text with each %n replaced by args[n]
	public final TextBuffer format(TextBuffer[] args) {
		StringBuffer result = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			char c = chars[i];
			if (c == '%' && i + 1 < length && chars[i + 1] >= '0' && chars[i + 1] <= '9') {
				result.append(args[chars[++i] - '0'].toString());
			} else {
				result.append(c);
			}
		}
		return new TextBuffer(result.toString());
	}

	public final String toString() {
		return new String(chars, 0, length);
	}

	private void ensureCapacity(int capacity) {
		if (capacity > chars.length) {
			char[] grown = new char[Math.max(capacity, chars.length * 2)];
			System.arraycopy(chars, 0, grown, 0, length);
			chars = grown;
		}
	}
}
