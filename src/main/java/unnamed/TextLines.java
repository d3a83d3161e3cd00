/*
 * Loads up to 75 lines of a UTF-8 text resource into an array and returns them by index.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class TextLines {

	private String[] lines = new String[75];

	/**
	 * Reads at most 75 lines of up to 350 characters from a UTF-8 resource; a longer line is cut.
	 */
	public TextLines(String source) {
		InputStream is = getClass().getResourceAsStream(source);
		lines = readLines(lines, is, 350, lines.length);

	}

	/**
	 * Any exception ends reading silently, and lines not reached stay null.
	 */
	private static String[] readLines(String[] output, InputStream is, int lineLen, int numLines) {
		try {
			Reader isr = new InputStreamReader(is, "UTF-8");
			char[] chars = new char[lineLen];
			output = new String[numLines];
			try {
				for (int i = 0; i < numLines; i++) {
					output[i] = readLine(isr, chars);

				}
			} finally {
				try {
					isr.close();
				} catch (Exception ieo) {
				}
			}
		} catch (Exception e) {
		}
		return output;
	}

	/**
	 * Reads up to the next newline or the end of the stream, dropping carriage returns and any
	 * characters past chars.length, so "ab\r\n" gives "ab". An empty line or the end of the stream
	 * gives null.
	 */
	private static String readLine(Reader isr, char[] chars) {
		String ttxt = null;
		try {
			boolean finish = true;
			int numChars = 0;
			while (finish) {
				int ch = 0;
				ch = isr.read();
				if ((ch == '\n') || (ch == -1)) {
					finish = false;

				} else if (ch != '\r' && numChars < chars.length) {
					chars[numChars++] = (char) ch;

				}

			}
			if (numChars == 0) {
				ttxt = null;

			} else {
				ttxt = new String(chars, 0, numChars);

			}
		} catch (Exception ieo) {
			ieo.printStackTrace();
		}
		return ttxt;
	}

	/**
	 * An id outside 0 to 74 gives the error text, and an empty or missing line gives null.
	 */
	public final String getLine(int id) {
		String lineOut = "error al leer linea " + id;
		if (id >= 0 && id < lines.length) {
			lineOut = lines[id];

		}
		return lineOut;
	}
}
