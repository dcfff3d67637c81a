package app.ui.core.runtime;

import app.xml.dom.Attributes;

import javax.microedition.lcdui.Graphics;

/**
 * A view or an element of a view: laid out from XML, painted on the canvas and given the keys.
 */
public interface Widget {

	void init(int x, int y, Attributes attrs, boolean transition);

	void paint(Graphics g);

	void keyPressed(int keyCode, int gameAction);

	void keyReleased(int keyCode, int gameAction);

	/**
	 * permanent is true when showView replaces the view, and false when the canvas is only hidden.
	 */
	void hideNotify(boolean permanent);

	void update();

	void dataChanged(String id);
}
