package app.ui.core.runtime;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Breaks text into lines at new lines and between words, so that each line fits a width.
 */
public final class TextWrapper {

	/**
	 * A word wider than width stands alone on its line.
	 */
	public static String[] wrap(final String text, final int width, final Font font) {
		final Vector lines = new Vector();
		final StringBuffer line = new StringBuffer();
		int i = 0;
		// Using <= lets the empty word after a final space or newline still run, so "a\n" gives
		// {"a", ""} and "" gives {""}.
		while (i <= text.length()) {
			int end = text.indexOf(' ', i);
			final int nl = text.indexOf('\n', i);
			if (end < 0 || (nl >= 0 && nl < end)) end = nl;
			if (end < 0) end = text.length();
			final String word = text.substring(i, end);
			// A line is ended only when it already holds a word, so a word wider than width starts
			// the next line alone.
			if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			} else if (line.length() > 0) {
				line.append(' ');
			}
			line.append(word);
			if (end == text.length() || text.charAt(end) == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			i = end + 1;
		}
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
