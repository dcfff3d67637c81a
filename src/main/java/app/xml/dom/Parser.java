/*
 * Parses in one pass with a stack of open elements: the trimmed text before each '<' is
 * entity-decoded and appended to the innermost open element, declarations and comments are
 * skipped, an end tag pops the stack and a start tag builds an Attributes that is added to its
 * parent or becomes the root. Elements not ending in '/' are pushed so that later text and
 * children attach to them. When several elements sit at top level, the last one is returned.
 */
package app.xml.dom;

import java.util.Vector;

/**
 * Small XML reader for the view files: elements, quoted attributes, self-closing tags and trimmed
 * text with the five predefined entities. Processing instructions and comments are skipped.
 */
public final class Parser {

	/**
	 * Entry k decodes to CHARS.charAt(k), so the two must keep the same order.
	 */
	private static final String[] ENTITIES = { "&lt;", "&gt;", "&amp;", "&quot;", "&apos;" };
	private static final String CHARS = "<>&\"'";

	public static Attributes parse(final String xml) {
		final Vector open = new Vector();
		Attributes root = null;
		int i = 0;
		while (i < xml.length()) {
			int lt = xml.indexOf('<', i);
			if (lt < 0) lt = xml.length();
			final String text = xml.substring(i, lt).trim();
			// Text outside any element is dropped.
			if (text.length() > 0 && !open.isEmpty()) {
				((Attributes) open.lastElement()).text += decode(text);
			}
			if (lt == xml.length()) break;
			if (xml.startsWith("<?", lt)) {
				i = xml.indexOf("?>", lt) + 2;
			} else if (xml.startsWith("<!--", lt)) {
				i = xml.indexOf("-->", lt) + 3;
			} else if (xml.charAt(lt + 1) == '/') {
				// Pops the innermost element without comparing names.
				open.removeElementAt(open.size() - 1);
				i = xml.indexOf('>', lt) + 1;
			} else {
				final Attributes e = new Attributes();
				int j = lt + 1;
				while ("/> \t\r\n".indexOf(xml.charAt(j)) < 0) j++;
				e.name = xml.substring(lt + 1, j);
				while (true) {
					while (xml.charAt(j) <= ' ') j++;
					if (xml.charAt(j) == '/' || xml.charAt(j) == '>') break;
					final int eq = xml.indexOf('=', j);
					final String key = xml.substring(j, eq).trim();
					j = eq + 1;
					while (xml.charAt(j) <= ' ') j++;
					// The value ends at the next copy of its opening quote, so single quotes may
					// sit inside double quotes and the other way round.
					final int close = xml.indexOf(xml.charAt(j), j + 1);
					e.values.put(key, decode(xml.substring(j + 1, close)));
					j = close + 1;
				}
				if (open.isEmpty()) {
					root = e;
				} else {
					((Attributes) open.lastElement()).children.addElement(e);
				}
				// For "/>" the '/' is skipped and i then lands past the '>'.
				if (xml.charAt(j) == '/') {
					j++;
				} else {
					open.addElement(e);
				}
				i = j + 1;
			}
		}
		return root;
	}

	private static String decode(final String s) {
		final StringBuffer b = new StringBuffer();
		int i = 0;
		while (i < s.length()) {
			int k = ENTITIES.length - 1;
			while (k >= 0 && !s.startsWith(ENTITIES[k], i)) k--;
			if (k >= 0) {
				b.append(CHARS.charAt(k));
				i += ENTITIES[k].length();
			} else {
				b.append(s.charAt(i++));
			}
		}
		return b.toString();
	}
}
