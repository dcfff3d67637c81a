/*
 * Builds a view from a parsed root element: each text or image child becomes a widget placed at
 * the view's offset plus its own x and y and sized by w and h, and each item child becomes a menu
 * row. Painting, keys, hiding and updates go to the widgets in document order; the menu is painted
 * after them, moved by up and down, and opened with the left soft key or fire, which shows the
 * view named by the item's href. A static bindings list is shared by all views: init clears it,
 * registerBinding adds to it and fireDataChanged passes each id to every widget in it.
 */
package app.widget;

import app.ui.core.runtime.AppContext;
import app.ui.core.runtime.Widget;
import app.xml.dom.Attributes;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A view read from XML: its text and image elements, and a menu made of its item children.
 */
public class ViewManager implements Widget {

	/**
	 * Set by startApp when the resources property is present, null otherwise.
	 */
	public static ResourceLoader resources;

	/**
	 * Cleared at the start of each init, so widgets of an earlier view stop receiving change
	 * notices.
	 */
	private static final Vector bindings = new Vector();

	private final Vector elements = new Vector();

	private final Vector items = new Vector();

	/**
	 * Index of the highlighted row in items, starting at 0.
	 */
	private int selected;

	public void init(final int x, final int y, final Attributes attrs, final boolean transition) {
		bindings.removeAllElements();
		for (int i = 0; i < attrs.children.size(); i++) {
			final Attributes child = (Attributes) attrs.children.elementAt(i);
			Widget w = null;
			if (child.name.equals("text")) {
				w = new TextElement();
			} else if (child.name.equals("image")) {
				w = new ImageElement();
			} else if (child.name.equals("item")) {
				items.addElement(child);
			}
			if (w != null) {
				final int _x = x + size(child, "x");
				final int _y = y + size(child, "y");
				((Element) w).setBounds(_x, _y, size(child, "w"), size(child, "h"));
				w.init(_x, _y, child, transition);
				elements.addElement(w);
			}
		}
		// Only a view with menu items gets the select label.
		if (items.size() > 0) AppContext.setActionLabel(AppContext.getProperty("str.select"));
	}

	/**
	 * A number, or the name of an int property such as szw-100.
	 */
	private static int size(final Attributes attrs, final String name) {
		// A missing attribute makes parseInt(null) throw, and getIntProperty(null, 0) then returns
		// 0.
		final String s = AppContext.getAttribute(attrs, name);
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return AppContext.getIntProperty(s, 0);
		}
	}

	public void paint(final Graphics g) {
		for (int i = 0; i < elements.size(); i++) {
			((Widget) elements.elementAt(i)).paint(g);
		}
		final Font font = AppContext.loadFont("menu");
		final int menuY = AppContext.getIntProperty("sz-menu-y", 0);
		final int menuH = AppContext.getIntProperty("sz-menu-h", 0);
		g.setFont(font);
		g.setColor(0);
		for (int i = 0; i < items.size(); i++) {
			// Rows are menuH apart from menuY; with menuH 21 and a 14-pixel font the text starts 3
			// pixels into its row.
			final int y = menuY + i * menuH;
			if (i == selected) {
				g.drawImage(AppContext.loadImage("/stdmenu_on.png", true), AppContext.getIntProperty("sz-menu-x", 0), y,
					Graphics.TOP | Graphics.LEFT);
			}
			g.drawString(AppContext.getText((Attributes) items.elementAt(i)), AppContext.screenWidth / 2,
				y + (menuH - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void keyPressed(final int keyCode, final int gameAction) {
		for (int i = 0; i < elements.size(); i++) {
			((Widget) elements.elementAt(i)).keyPressed(keyCode, gameAction);
		}
		final int n = items.size();
		// Without items only the widgets get the key.
		if (n == 0) return;
		if (gameAction == Canvas.UP) {
			// Adding n keeps the sum non-negative, so with 3 items up from row 0 gives (0 + 3 - 1)
			// % 3 = 2.
			selected = (selected + n - 1) % n;
		} else if (gameAction == Canvas.DOWN) {
			selected = (selected + 1) % n;
		} else if (keyCode == AppContext.selectKeyCode || gameAction == Canvas.FIRE) {
			// Opening an item replaces this view, so nothing after this call uses it.
			AppContext.showView(AppContext.getAttribute((Attributes) items.elementAt(selected), "href"));
		}
	}

	public void keyReleased(final int keyCode, final int gameAction) {
		for (int i = 0; i < elements.size(); i++) {
			((Widget) elements.elementAt(i)).keyReleased(keyCode, gameAction);
		}
	}

	public void hideNotify(final boolean permanent) {
		for (int i = 0; i < elements.size(); i++) {
			((Widget) elements.elementAt(i)).hideNotify(permanent);
		}
	}

	public void update() {
		for (int i = 0; i < elements.size(); i++) {
			((Widget) elements.elementAt(i)).update();
		}
	}

	public void dataChanged(final String id) { }

	public static void registerBinding(final Widget w) {
		bindings.addElement(w);
	}

	/**
	 * The value of the bound property, "" when it is not set.
	 */
	public static String getBoundValue(final String name) {
		final String value = AppContext.getProperty(name);
		return value == null ? "" : value;
	}

	public static boolean matchesBinding(final String bindName, final String id) {
		// Ids match only when exactly equal.
		return bindName.equals(id);
	}

	public static void fireDataChanged(final String id) {
		for (int i = 0; i < bindings.size(); i++) {
			((Widget) bindings.elementAt(i)).dataChanged(id);
		}
	}
}
