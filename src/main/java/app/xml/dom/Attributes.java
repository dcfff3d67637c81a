package app.xml.dom;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One parsed XML element: its tag name, attribute values, text and child elements.
 */
public final class Attributes {

	public String name;

	/**
	 * Starts empty so the parser can append text runs to it.
	 */
	public String text = "";

	public final Hashtable values = new Hashtable();

	public final Vector children = new Vector();
}
