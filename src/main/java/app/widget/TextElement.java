/*
 * A text widget that lays text out in its box and can scroll it vertically or horizontally. init
 * reads font, scrolling, alignment, spacing, arrow, color and shadow attributes, then loadText
 * fetches the text and splits it into lines. Wrapping uses w, so setBounds must run before init or
 * dataChanged for the wrap width to be right. paint draws the text shifted by scrollOffset and
 * records whether the first and last lines are visible. update, run each tick, reads those flags
 * to move scrollOffset, either from up and down keys or through an automatic wait, scroll, wait,
 * return cycle.
 */
package app.widget;

import app.ui.core.runtime.AppContext;
import app.ui.core.runtime.TextWrapper;
import app.ui.core.runtime.Widget;
import app.xml.dom.Attributes;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextElement implements Element, Widget {

	/**
	 * Attributes
	 */
	private Attributes attr = null;
	
	/**
	 * x,y, w,h
	 */
	private int x, y, w, h;
	
	/**
	 * Wrapped lines of text. In horizontal mode this holds a single unwrapped line.
	 */
	private String lines[] = null;
	
	private Font font = null;
	
	private int color = 0xFFFFFF;
	
	private int scrollDirection = SCROLLDIR_VERTICAL;
	private static final int SCROLLDIR_VERTICAL = 1;
	private static final int SCROLLDIR_HORIZONTAL = 2;	
	
	private int scrollMode = SCROLLMODE_NORMAL;
	private static final int SCROLLMODE_NORMAL = 0;
	private static final int SCROLLMODE_AUTO = 1;
	private static final int SCROLLMODE_MANUAL = 2;
	
	private int lineSpacing = 0;
	
	private boolean arrowInside = true;

	/**
	 * State of the auto-scroll cycle: 0 waits at the start, 1 scrolls, 2 waits at the end, 3
	 * scrolls back.
	 */
	private int scrollState = 0;
	
	/**
	 * Pixels moved per update. init always sets it to 10 in manual mode and 2 otherwise.
	 */
	private int scrollSpeed = -1;
	
	/**
	 * Time the current wait began. States 0 and 2 leave once 1500 ms have passed since this time.
	 */
	private long stateTime = 0L;
	
	private int valign, halign;
	
	/**
	 * Pixel width of the line in horizontal mode, or the total height of all lines including
	 * spacing. For example, 5 lines of a 12 px font with spacing 2 give 70.
	 */
	private int textExtent;
	
	private boolean shadow;
	
	private int scrollOffset = 0;
	
	/**
	 * Set by paint and read by the next update, so scrolling reacts to the previous frame's
	 * layout.
	 */
	private boolean atEnd = false;
	
	private boolean atStart = true;
	
	private boolean scrollUp = false;
	
	private boolean scrollDown = false;
	
	/**
	 * Set on key release so that the next update clears the scroll direction. Each press resets
	 * it, so scrolling continues on every update while the key is down.
	 */
	private boolean keyHeld = false;
	
	private boolean loadText() {
		
		final String bindName = AppContext.getAttribute(attr, "data-binding");

		String s;
		String text = "";
		
		if (bindName != null) 
			text = ViewManager.getBoundValue(bindName);
		
		// Falls back when there is no binding or the bound value is empty.
		if (text.length() == 0) {

			if ((s = AppContext.getAttribute(attr, "src")) != null && 
			s.length() > 0) {
				// If the resource cannot be read, the "src" string itself is shown as the text.
				text = s;
				byte[] b = AppContext.readResource(s);
				if (b != null) {
					text = new String(b);
				}
			} else 
				text = AppContext.getText(attr);
			
		}
		
		// Empty text becomes a single empty line, so lines[0] always exists for stringWidth and
		// paint.
		if (text != null && text.length() > 0) {
			if (scrollDirection != SCROLLDIR_HORIZONTAL)
				lines = TextWrapper.wrap(text, w, font);
			else {
				lines = new String[1];
				lines[0] = text;
			}
		} else {
			lines = new String[1];
			lines[0] = "";
		}
		
		if (scrollDirection == SCROLLDIR_HORIZONTAL) {
			textExtent = font.stringWidth(lines[0]);
		} else {
			textExtent = (font.getHeight() + lineSpacing) * lines.length;
		}
		// New text starts unscrolled, and the auto cycle's timer is restamped.
		stateTime = System.currentTimeMillis();
		scrollOffset = 0;
		if (bindName != null) 
			return true;
		return false;
	}

	
	public final void scroll(final int offX,final int offY) {
		x += offX;
		y += offY;
	}
	
	public final void init(int x, int y, Attributes attrs, boolean transition) {
		
		attr = attrs;
		
		//Default
		scrollDirection = SCROLLDIR_VERTICAL;
		scrollMode = SCROLLMODE_NORMAL;
		lineSpacing = 0;
		arrowInside = true;
		scrollState = 0;
		halign = Graphics.LEFT;
		valign = Graphics.TOP;
		
		String s = null;
		
		//Font
		font = AppContext.loadFont("");
		if ((s = AppContext.getAttribute(attrs,"font")) != null) {
			font = AppContext.loadFont(s);
		} 
		
		//ScrollDirection
		if ((s = AppContext.getAttribute(attrs,"scroll-direction")) != null) {
			if (s.compareTo("vertical") == 0) {
				scrollDirection = SCROLLDIR_VERTICAL;				
			} else if (s.compareTo("horizontal") == 0) {
				scrollDirection = SCROLLDIR_HORIZONTAL;				
			}
		}
		
		//ScrollMode
		if ((s = AppContext.getAttribute(attrs,"scroll-mode")) != null) {
			if (s.compareTo("auto") == 0) {
				scrollMode = SCROLLMODE_AUTO;				
			} else if (s.compareTo("manual") == 0) {
				scrollMode = SCROLLMODE_MANUAL;				
			}
		}
		
		//Alignment
		if ((s = AppContext.getAttribute(attrs,"halign")) != null) {
			if (s.compareTo("right") == 0) {
				halign = Graphics.RIGHT;				
			} else if (s.compareTo("center") == 0) {
				halign = Graphics.HCENTER;				
			}
		}
		
		if ((s = AppContext.getAttribute(attrs,"valign")) != null) {
			if (s.compareTo("bottom") == 0) {
				valign = Graphics.BOTTOM;				
			} else if (s.compareTo("center") == 0) {
				valign = Graphics.VCENTER;				
			}
		}
	
		//Line Spacing
		if ((s = AppContext.getAttribute(attrs,"line-spacing")) != null) {
			try {
				lineSpacing = Integer.parseInt(s);
			} catch (Exception e) { ;}
		}
		
		//Arrow position
		if ((s = AppContext.getAttribute(attrs,"arrow-pos")) != null) {
			if (s.compareTo("outside") == 0) {
				arrowInside = false;			
			} 
		}
		
		//Scrolling speed
		if ((s = AppContext.getAttribute(attrs,"scroll-speed")) != null) {
			try {
				scrollSpeed = Integer.parseInt(s);
			} catch (Exception e) { ;}
		}
		
		//Text Color
		if ((s = AppContext.getAttribute(attrs,"color")) != null) {
			try {
				// The color is parsed as a decimal integer, so "16711680" gives red. A string like
				// "0xFF0000" fails to parse and leaves the previous color.
				color = Integer.parseInt(s);
			} catch (Exception e) { ;} 
		}
		
		s = AppContext.getAttribute(attrs, "style");
		
		shadow = false;
		
		// "shadow" may appear anywhere in the "style" attribute.
		if (s != null && s.indexOf("shadow") > -1) {
			shadow = true;
		}
		
		if (scrollMode == SCROLLMODE_MANUAL) scrollSpeed = 10;
		else scrollSpeed = 2;
		
		if (loadText()) {
			ViewManager.registerBinding(this);
		}
	}

	public final void setBounds(int x, int y, int w, int h) {		
		this.x = x; this.y = y; this.w = w; this.h = h;
	}

	public final void paint(final Graphics g) {	
		// This outer clip limits everything to the box. The vertical branch pushes a second,
		// narrower clip, and each push has a matching pop at the end of its branch.
		AppContext.pushClip(g, x, y, w, h);
		g.setColor(color);
		g.setFont(font);
		if (scrollDirection == SCROLLDIR_HORIZONTAL) {
			int _x = x - scrollOffset;
			int _y = y;
			// Horizontal alignment applies only when the text fits. With w 100 and textExtent 60,
			// centering adds 20.
			if (halign == Graphics.HCENTER) {
				if (textExtent < w)
					_x += (w - textExtent) / 2;
			} else if (halign == Graphics.RIGHT) {
				if (textExtent < w)
					_x += (w - textExtent);
			}
			if (valign == Graphics.VCENTER) {
				_y += (h / 2) - (font.getHeight() / 2);
			} else if (valign == Graphics.BOTTOM) {
				_y += (h - font.getHeight());
			}
			g.drawString(lines[0], _x, _y, Graphics.TOP | Graphics.LEFT);
		}
		else {
			
			atEnd = false;			
			atStart = (scrollOffset == 0);
			
			int _x = x;
			int _y = y;
			
			int _y2 = y + h;
			
			final int arrowHeight = AppContext.getArrowHeight();
			
			// Inside arrows take arrowHeight+2 pixels from both the top and the bottom of the text
			// area.
			if (arrowInside && scrollMode == SCROLLMODE_MANUAL) {
				_y  += arrowHeight + 2;
				_y2 -= arrowHeight + 2;
			}

			AppContext.pushClip(g, x, _y, w, _y2 - _y);

			int startLine = 0;
								
			if (scrollMode == SCROLLMODE_MANUAL) {
				// Skips lines already scrolled above the area, keeping one extra line that may be
				// partly visible. With height 12, spacing 2 and offset 30, 30/14 = 2, minus 1
				// gives startLine 1, and _y moves down 14.
				startLine = (scrollOffset / (font.getHeight() + lineSpacing) ) - 1;
				if (startLine < 0) startLine = 0;
				//skip the lines above the visible area
				_y += startLine * (font.getHeight() + lineSpacing);
			}
			
			// Stops at the first line whose bottom, after scrolling, would reach the lower edge.
			for (int i = startLine; 
			i < lines.length && ((_y + font.getHeight()) - scrollOffset) < _y2; 
			_y+= font.getHeight() + lineSpacing, i++) {

				_x = x;
				int _y3 = _y - scrollOffset;
				int _anchor = Graphics.LEFT;
									
				if (halign == Graphics.HCENTER) {
					_x += w / 2; 
					_anchor = Graphics.HCENTER;
				} else if (halign == Graphics.RIGHT) {
					_anchor = Graphics.RIGHT;
					_x += w;
				}
				
				if (valign == Graphics.VCENTER) {
					_anchor |= Graphics.TOP;
					
					// Vertical alignment shifts the whole block, and only when the block is
					// shorter than the box.
					if (textExtent < h) {
						_y3 += (h - textExtent) / 2;
					}					
					
				} else if (valign == Graphics.BOTTOM) {
					_anchor |= Graphics.TOP;

					if (textExtent < h) {
						_y3 += (h - textExtent);
					}

					
				} else {
					_anchor |= Graphics.TOP;
				}
				
				if (lines[i] != null) {
					if (shadow) {
						int c = g.getColor();
						g.setColor(0); 
						g.drawString(lines[i], _x+1, _y3+1, _anchor);
						g.setColor(c);
					} 
					g.drawString(lines[i], _x, _y3, _anchor);
				}
				
				// atEnd becomes true only if the loop reached the last line, which manual and auto
				// scrolling treat as the end of the text.
				if (i == lines.length-1)
					atEnd = true;
			}
			
			if (scrollMode == SCROLLMODE_MANUAL) {
				// The clip is widened to the whole canvas so that arrows placed outside the box
				// can still be drawn.
				g.setClip(0, 0, AppContext.screenWidth, AppContext.canvasHeight);
				// Outside arrows sit arrowHeight+1 pixels above and below the box.
				_y = arrowInside ? y : y - arrowHeight - 1;
				if (!atStart && AppContext.isBlinkOn()) {
					AppContext.drawUpArrow(g, x+(w/2), _y, Graphics.HCENTER | Graphics.TOP);  
				}
				_y = arrowInside ? y + h : y + h + arrowHeight + 1;
				if (!atEnd && AppContext.isBlinkOn()) {
					AppContext.drawDownArrow(g,x+(w/2),_y,Graphics.HCENTER | Graphics.BOTTOM);
				}
			}
			
			AppContext.popClip(g);
		
		}

		AppContext.popClip(g);
	}

	public final void keyPressed(int keyCode, int gameAction) {
		keyHeld = false;
		// Down and up set the scrolling direction. Any other key clears both.
		scrollDown = gameAction == Canvas.DOWN;
		scrollUp = gameAction == Canvas.UP;
	}

	public final void keyReleased(int keyCode, int gameAction) {
		keyHeld = true;
	}
	
	public final void hideNotify(boolean permanent) {
		scrollSpeed = -1;
	}

	public final void update() {
		if (scrollDirection == SCROLLDIR_HORIZONTAL) {
			if (scrollMode == SCROLLMODE_AUTO) {
				if (scrollState == 0) {
					if (stateTime + 1500 < System.currentTimeMillis()) {
						scrollState = 1;
					}
				} else if (scrollState == 1) {
					int n = 0;
					if ((n = font.stringWidth(lines[0])) > w) {
						scrollOffset += scrollSpeed;
						if (scrollOffset > n - w) {
							scrollState = 2;
							stateTime = System.currentTimeMillis();
						}
					}
				} else if (scrollState == 2) {
					if (stateTime + 1500 < System.currentTimeMillis()) {
						scrollState = 3;
					}
				} else if (scrollState == 3) {
					if (scrollOffset > 0) {
						// The return speed grows with the text's length. 250/100 = 2 gives 20 px
						// per update, and text narrower than the box gives 0, which becomes 5.
						int returnSpeed = textExtent / w;
						returnSpeed *= 10;
						if (returnSpeed <= 0) returnSpeed = 5;
						scrollOffset -= returnSpeed;
						if (scrollOffset <= 0) {
							scrollOffset = 0;
							scrollState = 0;
							stateTime = System.currentTimeMillis();
						}
					}
				}
			}
		} else {
						
			if (scrollMode == SCROLLMODE_MANUAL) {
				// Down scrolling stops once the last line is visible, and up scrolling is clamped
				// at offset 0.
				if (scrollDown && !atEnd)
					scrollOffset += scrollSpeed;
				if (scrollUp && !atStart) {
					scrollOffset -= scrollSpeed;
					if (scrollOffset < 0) scrollOffset = 0;
				}
			} else if (scrollMode == SCROLLMODE_AUTO) {
				if (scrollState == 0) {
					if (stateTime + 1500 < System.currentTimeMillis()) {
						scrollState = 1;
					}
				} else if (scrollState == 1) {
					// Relies on atEnd from the last paint to know when the bottom has been
					// reached.
					if (!atEnd) {
						scrollOffset += scrollSpeed;
					} else {
						scrollState = 2;
						stateTime = System.currentTimeMillis();
					}
				} else if (scrollState == 2) {
					if (stateTime + 1500 < System.currentTimeMillis()) {
						scrollState = 3;
					}
				} else if (scrollState == 3) {
					if (scrollOffset > 0) {
						// Example: textExtent 70 and h 50 give 1*10 = 10 px per update.
						int returnSpeed = textExtent / h;
						returnSpeed *= 10;
						if (returnSpeed <= 0) returnSpeed = 5;
						scrollOffset -= returnSpeed;
						if (scrollOffset <= 0) {
							scrollOffset = 0;
							scrollState = 0;
							stateTime = System.currentTimeMillis();
						}
					}
				}
			}
		}
		// After a key release, one more scroll step has already run in this update before the
		// direction is cleared.
		if (keyHeld) {
			scrollUp = false;
			scrollDown = false;
		}
	}
	
	public final void dataChanged(final String id) {
		final String bindName = AppContext.getAttribute(attr, "data-binding");
		if (bindName != null) {
			// Reloads only when the changed id matches this element's binding.
			if (ViewManager.matchesBinding(bindName, id)) loadText();
		}
	}
}
