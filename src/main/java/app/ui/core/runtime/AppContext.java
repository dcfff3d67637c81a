/*
 * Runs the MIDlet: startApp builds the full-screen canvas, loads key=value properties from
 * /app.prop, sizes the screen, starts a ResourceLoader when a resources property is set, shows the
 * start view and then starts the canvas thread. All state is static and shared by the views
 * through static helpers: the one current view and its URL, the soft-key label, the property
 * table, the image cache and a stack of saved clips. showView parses an XML resource into a new
 * view that replaces the old one. The canvas thread updates the view, flips the blink flag every
 * 500 ms and repaints about every 50 ms until the view is cleared.
 */
package app.ui.core.runtime;

import app.widget.ResourceLoader;
import app.widget.ViewManager;
import app.xml.dom.Attributes;
import app.xml.dom.Parser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet: a full-screen canvas that shows one view at a time above a soft-key bar, the
 * properties read from /app.prop, resources, fonts and drawing helpers for the views.
 */
public class AppContext extends MIDlet {

	/**
	 * Set by the constructor; the static helpers use it to reach createView, getFont and the
	 * Display.
	 */
	public static AppContext midlet;

	/**
	 * canvasHeight is the whole canvas and screenHeight the part above the soft-key bar;
	 * initMenuSizes sets all three, so they are 0 until startApp runs.
	 */
	public static int screenWidth, screenHeight, canvasHeight;

	/**
	 * The left soft key selects.
	 */
	public static int selectKeyCode = -6;

	/**
	 * Arrows are this many pixels tall and twice as wide.
	 */
	private static final int ARROW_HEIGHT = 5;

	/**
	 * Filled by loadProperties and setProperty; later puts of the same key overwrite earlier ones.
	 */
	private static final Hashtable properties = new Hashtable();

	/**
	 * Image cache keyed by the path given to loadImage.
	 */
	private static final Hashtable images = new Hashtable();

	/**
	 * One stack of saved clips as {x, y, width, height} for every Graphics, so pushClip and
	 * popClip calls must pair in last-in, first-out order.
	 */
	private static final Vector clips = new Vector();

	private static final Random random = new Random();

	/**
	 * Null until the first startApp, so it also marks whether the program has started.
	 */
	private static Screen canvas;

	/**
	 * The Screen thread loops while this is non-null, so clearing it in destroyApp ends that
	 * thread.
	 */
	private static Widget view;

	/**
	 * viewUrl is compared with the start property to choose between exit and back; actionLabel is
	 * drawn at the left of the soft-key bar and reset by each showView.
	 */
	private static String viewUrl, actionLabel;

	/**
	 * Flipped by Screen.run every 500 ms.
	 */
	private static boolean blinkOn = true;

	public AppContext() {
		midlet = this;
	}

	/**
	 * The null check keeps a second startApp from building another canvas and thread. The canvas
	 * must exist before initMenuSizes reads its size, and properties must be loaded before the
	 * resources and start lookups.
	 */
	protected void startApp() {
		if (canvas != null) return;
		canvas = new Screen();
		Display.getDisplay(this).setCurrent(canvas);
		loadProperties("/app.prop");
		initMenuSizes();
		final String s = getProperty("resources");
		if (s != null) ViewManager.resources = new ResourceLoader(s);
		showView(getProperty("start"));
		new Thread(canvas).start();
	}

	protected void pauseApp() { }

	/**
	 * With view null the canvas thread stops at its next loop check.
	 */
	protected void destroyApp(final boolean unconditional) {
		view = null;
	}

	/**
	 * Returns the default font for any name; a subclass can override it to give views other fonts.
	 */
	protected Font getFont(final String name) {
		return Font.getDefaultFont();
	}

	/**
	 * Builds a ViewManager for any URL; a subclass can override it to pick the view class by URL.
	 */
	public Widget createView(final String url) {
		return new ViewManager();
	}

	/**
	 * Reads the canvas size; the soft-key bar takes one default-font line and 2 pixels off the
	 * bottom of it.
	 */
	public void initMenuSizes() {
		screenWidth = canvas.getWidth();
		canvasHeight = canvas.getHeight();
		// For example, a 220-pixel canvas with a 16-pixel default font gives screenHeight 220 - 16
		// - 2 = 202.
		screenHeight = canvasHeight - Font.getDefaultFont().getHeight() - 2;
	}

	public static void showView(final String url) {
		// The new file is parsed before the old view is told it is hidden, so the old view stays
		// current if reading or parsing throws.
		final Attributes root = Parser.parse(utf8(readResource("/" + url)));
		if (view != null) view.hideNotify(true);
		actionLabel = null;
		viewUrl = url;
		view = midlet.createView(url);
		// Views always start at the origin with transition true.
		view.init(0, 0, root, true);
		canvas.repaint();
	}

	public static void loadProperties(final String path) {
		// A missing file yields null from readResource and "" here, so nothing is loaded.
		final String s = utf8(readResource(path));
		int i = 0;
		while (i < s.length()) {
			int end = s.indexOf('\n', i);
			if (end < 0) end = s.length();
			// Trimming the whole line also drops a trailing carriage return, but spaces around the
			// '=' stay: "a = b" gives key "a " and value " b".
			final String line = s.substring(i, end).trim();
			final int eq = line.indexOf('=');
			// Only the first '=' splits, so "a=b=c" stores "b=c" under "a"; lines with no '=' or
			// starting with '=' are skipped.
			if (eq > 0) properties.put(line.substring(0, eq), line.substring(eq + 1));
			i = end + 1;
		}
	}

	public static String getProperty(final String key) {
		return (String) properties.get(key);
	}

	public static int getIntProperty(final String key, final int def) {
		try {
			// A missing key makes parseInt(null) throw, so both missing and non-numeric values
			// give def.
			return Integer.parseInt(getProperty(key));
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * With notify, each widget bound to key reloads at once.
	 */
	public static void setProperty(final String key, final String value, final boolean notify) {
		properties.put(key, value);
		if (notify) ViewManager.fireDataChanged(key);
	}

	public static byte[] readResource(final String path) {
		try {
			// A missing resource gives a null stream, and the read below then throws, so the
			// method returns null.
			final InputStream in = AppContext.class.getResourceAsStream(path);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) > 0) out.write(b, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	private static String utf8(final byte[] b) {
		try {
			// Null bytes become "", so a missing file parses as empty text.
			return b == null ? "" : new String(b, "UTF-8");
		} catch (Exception e) {
			// Falls back to the platform default charset when UTF-8 is not supported.
			return new String(b);
		}
	}

	/**
	 * Returns null when the image is missing; with cache, the image is kept by its path.
	 */
	public static Image loadImage(final String path, final boolean cache) {
		try {
			// The cache is checked whatever the cache flag is, so an image cached once is returned
			// for later calls without the flag too.
			Image img = (Image) images.get(path);
			if (img == null) {
				img = Image.createImage(path);
				if (cache) images.put(path, img);
			}
			return img;
		} catch (Exception e) {
			// Any failure of Image.createImage gives null rather than an exception.
			return null;
		}
	}

	public static Image getCachedImage(final String name) {
		return (Image) images.get(name);
	}

	public static String getAttribute(final Attributes attrs, final String name) {
		return (String) attrs.values.get(name);
	}

	public static String getText(final Attributes attrs) {
		return attrs.text;
	}

	public static Font loadFont(final String name) {
		return midlet.getFont(name);
	}

	public static String[] split(final String s, final char c) {
		final Vector parts = new Vector();
		int i = 0;
		while (true) {
			final int end = s.indexOf(c, i);
			// Every separator yields a piece and pieces are trimmed, so "a, b,,c" on ',' gives
			// "a", "b", "" and "c", and "" gives one empty piece.
			parts.addElement(s.substring(i, end < 0 ? s.length() : end).trim());
			if (end < 0) break;
			i = end + 1;
		}
		final String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static int random(final int n) {
		// Result is in 0 to n-1; n must be positive or nextInt throws.
		return random.nextInt(n);
	}

	public static boolean isBlinkOn() {
		return blinkOn;
	}

	/**
	 * Saves the clip, then intersects it with the box; popClip restores the saved clip.
	 */
	public static void pushClip(final Graphics g, final int x, final int y, final int w, final int h) {
		clips.addElement(new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
		// clipRect only narrows: a clip of 5,5,30,30 and a push of 10,10,40,40 give 10,10,25,25.
		g.clipRect(x, y, w, h);
	}

	public static void popClip(final Graphics g) {
		// On an empty stack lastElement throws, so every pop needs an earlier push.
		final int[] c = (int[]) clips.lastElement();
		clips.removeElementAt(clips.size() - 1);
		g.setClip(c[0], c[1], c[2], c[3]);
	}

	public static int getArrowHeight() {
		return ARROW_HEIGHT;
	}

	public static void drawUpArrow(final Graphics g, final int x, final int y, final int anchor) {
		drawArrow(g, x, y, anchor, true);
	}

	public static void drawDownArrow(final Graphics g, final int x, final int y, final int anchor) {
		drawArrow(g, x, y, anchor, false);
	}

	private static void drawArrow(final Graphics g, int x, int y, final int anchor, final boolean up) {
		final int h = ARROW_HEIGHT;
		// The anchor moves x and y to the top-left of the 2h by h box; with HCENTER at x = 50 the
		// box starts at 45 and the tip is at 50.
		if ((anchor & Graphics.HCENTER) != 0) x -= h;
		else if ((anchor & Graphics.RIGHT) != 0) x -= 2 * h;
		// VCENTER moves up by h / 2, which is 2 for h = 5.
		if ((anchor & Graphics.VCENTER) != 0) y -= h / 2;
		else if ((anchor & Graphics.BOTTOM) != 0) y -= h;
		final int tip = up ? y : y + h;
		final int base = up ? y + h : y;
		// The tip is mid-width at the top for an up arrow and at the bottom for a down arrow.
		g.fillTriangle(x + h, tip, x, base, x + 2 * h, base);
	}

	public static void setActionLabel(final String label) {
		actionLabel = label;
		canvas.repaint();
	}

	public static void showLoadError() {
		final Alert alert = new Alert(null, getProperty("str.loaderror"), null, AlertType.ERROR);
		// When the alert is dismissed the display returns to the canvas.
		Display.getDisplay(midlet).setCurrent(alert, canvas);
	}

	/**
	 * The full-screen canvas: paints the view and the soft-key bar, passes the keys on, and runs
	 * the update, blink and repaint loop.
	 */
	private static final class Screen extends Canvas implements Runnable {

		Screen() {
			setFullScreenMode(true);
		}

		public void run() {
			// blinkTime moves forward by 500 rather than being reset to now, so the flips keep a
			// 500 ms rhythm even when a round runs late.
			long blinkTime = System.currentTimeMillis();
			Widget v;
			// The view is read once per round, so a showView from another thread takes effect at
			// the next round.
			while ((v = view) != null) {
				v.update();
				if (System.currentTimeMillis() - blinkTime >= 500) {
					blinkOn = !blinkOn;
					blinkTime += 500;
				}
				repaint();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) { }
			}
		}

		protected void paint(final Graphics g) {
			// Resets the clip to the whole canvas, since only the part to repaint may be set.
			g.setClip(0, 0, screenWidth, canvasHeight);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, canvasHeight);
			if (view != null) view.paint(g);
			// Reset again so a clip left by the view does not hide the soft-key bar.
			g.setClip(0, 0, screenWidth, canvasHeight);
			g.setColor(0);
			// Black bar from screenHeight to the bottom of the canvas.
			g.fillRect(0, screenHeight, screenWidth, canvasHeight - screenHeight);
			g.setColor(0xFFFFFF);
			g.setFont(Font.getDefaultFont());
			if (actionLabel != null) g.drawString(actionLabel, 2, screenHeight + 1, Graphics.TOP | Graphics.LEFT);
			// The right soft key reads exit on the start view and back on any other.
			g.drawString(getProperty(isStartView() ? "str.exit" : "str.back"), screenWidth - 2, screenHeight + 1,
				Graphics.TOP | Graphics.RIGHT);
		}

		protected void keyPressed(final int keyCode) {
			// Key code -7 is the right soft key; it never reaches the view and either exits from
			// the start view or returns to it.
			if (keyCode != -7) {
				if (view != null) view.keyPressed(keyCode, gameAction(keyCode));
			} else if (isStartView()) {
				midlet.destroyApp(true);
				midlet.notifyDestroyed();
			} else {
				showView(getProperty("start"));
			}
		}

		protected void keyReleased(final int keyCode) {
			// Releases of -7 are not forwarded either, so the view sees no half of that key.
			if (keyCode != -7 && view != null) view.keyReleased(keyCode, gameAction(keyCode));
		}

		protected void hideNotify() {
			// False tells the view the canvas is only hidden for now, unlike the true that
			// showView passes when the view is replaced.
			if (view != null) view.hideNotify(false);
		}

		private boolean isStartView() {
			// Needs the start property to be set.
			return getProperty("start").equals(viewUrl);
		}

		private int gameAction(final int keyCode) {
			try {
				// getGameAction throws for codes that are not keys, so 0 then means no game
				// action.
				return getGameAction(keyCode);
			} catch (IllegalArgumentException e) {
				return 0;
			}
		}
	}
}
