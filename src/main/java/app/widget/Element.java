package app.widget;

/**
 * A widget placed by ViewManager inside a box of the view.
 */
interface Element {

	/**
	 * ViewManager calls this before init, with the box in canvas pixels.
	 */
	void setBounds(int x, int y, int w, int h);

	void scroll(int offX, int offY);
}
