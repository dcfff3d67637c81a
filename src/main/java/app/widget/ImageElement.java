/*
 * An image widget that draws inside the box given by setBounds, with optional alignment and
 * blinking. init reads the "flash", "valign" and "halign" attributes, then loadImage takes the
 * image either from a data-binding value or from the "src" attribute. When a binding exists, the
 * element registers with ViewManager, and dataChanged reloads the image when the changed id
 * matches. hideNotify drops the image, and nothing reloads it until init or a matching dataChanged
 * runs again.
 */
package app.widget;

import app.ui.core.runtime.AppContext;
import app.ui.core.runtime.Widget;
import app.xml.dom.Attributes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageElement implements Element, Widget {
	
	private Attributes attr;
	
	private int x, y, w, h;
	
	private Image img = null;

	private boolean flash;
	private int valign, halign;
	
	/**
	 * Returns true exactly when a "data-binding" attribute exists, whether or not an image was
	 * found. init uses this result to decide whether to register the binding.
	 */
	private boolean loadImage() {

		final String bindName = AppContext.getAttribute(attr, "data-binding");
		
		ResourceLoader res;
		
		String name = "";
		
		img = null;
		
		// An empty bound value, or no binding at all, leaves name empty, so the "src" attribute is
		// used instead.
		if (bindName != null) name = ViewManager.getBoundValue(bindName);
		
		if (name.length() != 0) {
			// When ViewManager.resources is null, no bound image is loaded and img stays null,
			// even for a path starting with "/".
			if ((res = ViewManager.resources) != null) {
				// A name starting with "/" is loaded as an application resource path. Any other
				// name is looked up in ViewManager.resources, preferring the cached copy.
				if (name.indexOf("/") == 0) {
					img = AppContext.loadImage(name, false);
				} else {
					//1: resource is loaded
					if (res.getStatus(name) == 1) {
						img = AppContext.getCachedImage(name);
						if (img == null) {
							img = (Image)res.getResource(name);
						}
					}
				}
			}
		} else {
			// If loading from "src" fails, img stays null and paint draws nothing.
			try {
				img = AppContext.loadImage(AppContext.getAttribute(attr,"src"),false);
			} catch (Exception e) {
				img = null;
			}
		}
		if (bindName != null) {
			return true;
		}
		return false;
	}
	
	public final void scroll(final int offX, final int offY) {
		x += offX;
		y += offY;
	}
	
	public final void 
		init(final int x, final int y, 
		final Attributes attributes, 
		final boolean transition) {
		
		this.attr = attributes;
		
		//Flash
		flash = false;
		
		String value = null;
		
		if ((value = AppContext.getAttribute(attributes,"flash")) != null
			&& value.compareTo("true") == 0) {
			flash = true;
		}
		
		//valign
		valign = Graphics.TOP;
		
		if ((value = AppContext.getAttribute(attributes,"valign")) != null) {
			if (value.compareTo("bottom") == 0) {
				valign = Graphics.BOTTOM;				
			} else if (value.compareTo("center") == 0) {
				valign = Graphics.VCENTER;				
			}
		}
		
		//halign
		halign = Graphics.LEFT;
		
		if ((value = AppContext.getAttribute(attributes,"halign")) != null) {
			if (value.compareTo("right") == 0) {
				halign = Graphics.RIGHT;				
			} else if (value.compareTo("center") == 0) {
				halign = Graphics.HCENTER;				
			}
		}
		
		if (loadImage()) 
			ViewManager.registerBinding(this);
	}
	
	public final void setBounds(final int x, final int y, final int w, final int h) {
		this.x = x; this.y = y; this.w = w; this.h = h;
	}

	public final void paint(final Graphics g) {
		if (img != null) { 
			// A flashing image is drawn only during the blink-on phase.
			if (!flash || AppContext.isBlinkOn()) {
				AppContext.pushClip(g,x,y,w,h);
				int _x = x;
				int _y = y;
				// Example: a box 100 wide and an image 40 wide give x+60 for right alignment and
				// x+50-20 = x+30 for centering. An image larger than the box is clipped to it.
				if (halign == Graphics.RIGHT) {
					_x = x + w - img.getWidth();
				}
				else if (halign == Graphics.HCENTER) {
					_x = x + (w >> 1) - (img.getWidth() >> 1);
				}
				if (valign == Graphics.BOTTOM) {
					_y = y + h - img.getHeight();
				}
				else if (valign == Graphics.VCENTER) {
					_y = y + (h >> 1) - (img.getHeight() >> 1);
				}
				// The anchor is always top-left, because the alignment offsets are already folded
				// into _x and _y.
				g.drawImage(img,_x,_y,Graphics.TOP|Graphics.LEFT);
				AppContext.popClip(g);
			}
		}
	}

	public final void keyPressed(final int keyCode, final int gameAction) { }

	public final void keyReleased(int keyCode, int gameAction) { }

	public final void hideNotify(final boolean permanent) {
		img = null;
	}

	public final void update() { }
	
	public final void dataChanged(final String id) {
		final String bindName = AppContext.getAttribute(attr, "data-binding");
		if (bindName != null && ViewManager.matchesBinding(bindName, id)) {
			loadImage();
		}
	}
	
}
