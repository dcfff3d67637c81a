/*
 * Boots the MIDlet once in a headless MicroEmulator, waits until its properties are loaded, and
 * returns to main.view before each test with the recorded vibration durations cleared. Tests drive
 * the program with key presses through the emulator's DisplayAccess or call widgets directly, and
 * check the result by painting onto an offscreen image and comparing pixel colours at chosen
 * points. Painting and view changes run on the display's event thread through callSerially and a
 * latch. The exit check runs after every test because it ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import app.ui.core.runtime.AppContext;
import app.ui.core.runtime.TextWrapper;
import app.ui.core.runtime.Widget;
import app.widget.ResourceLoader;
import app.widget.ViewManager;
import app.xml.dom.Attributes;
import app.xml.dom.Parser;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator and works it with key presses, as the phone does.
 */
public class ViboTest {

	/**
	 * Key codes as the canvas receives them; -6 and -7 are the codes AppContext takes as select
	 * and right soft key.
	 */
	private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/**
	 * Expected RGB colours read back from the screen pixels.
	 */
	private static final int MENU = 0x99CCFF, RED = 0xCC3333, GREEN = 0x339933, BLUE = 0x3333CC, LOGO = 0xFF9900;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "--device", "VibratorDevice", "MIDletEntry" });
		// Polls up to 100 times 50 ms, 5 seconds in all, for a property that exists once startApp
		// has loaded /app.prop, then waits a further 300 ms.
		for (int i = 0; i < 100 && AppContext.getProperty("sz-menu-y") == null; i++) Thread.sleep(50);
		Thread.sleep(300);
	}

	/** Every test starts on the menu with its first item selected. */
	@Before
	public void menu() throws Exception {
		onDisplay(() -> AppContext.showView("main.view"));
		// Cleared so each test sees only the durations it causes.
		VibratorDevice.durations.clear();
	}

	/** The right soft key on the menu ends the program: the launcher takes its place. */
	@AfterClass
	public static void exitFromTheMenu() throws Exception {
		onDisplay(() -> AppContext.showView("main.view"));
		press(SOFT_RIGHT);
		// After exit the emulator's current MIDlet is no longer this one.
		assertNotSame(AppContext.midlet, MIDletBridge.getCurrentMIDlet());
	}

	private static void press(final int... keys) throws InterruptedException {
		final DisplayAccess d = MIDletBridge.getMIDletAccess(AppContext.midlet).getDisplayAccess();
		for (int key : keys) {
			d.keyPressed(key);
			d.keyReleased(key);
		}
		// Gives the key events and the canvas thread 150 ms before the test reads the result.
		Thread.sleep(150);
	}

	/** Runs on the display's event thread, where the canvas paints too: the clip stack is one. */
	private static void onDisplay(final Runnable job) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(AppContext.midlet).callSerially(() -> {
			job.run();
			done.countDown();
		});
		// Fails the test if the job has not finished within 5 seconds.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	private static int[] draw(final Consumer<Graphics> painter) throws InterruptedException {
		// The image is the whole canvas, soft-key bar included.
		final Image img = Image.createImage(AppContext.screenWidth, AppContext.canvasHeight);
		onDisplay(() -> painter.accept(img.getGraphics()));
		return pixels(img);
	}

	private static int[] screen() throws InterruptedException {
		// Paints the current canvas through the emulator, as the phone screen would show it.
		return draw(MIDletBridge.getMIDletAccess(AppContext.midlet).getDisplayAccess()::paint);
	}

	private static int[] pixels(final Image img) {
		final int[] px = new int[img.getWidth() * img.getHeight()];
		img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		// Drops the alpha byte so pixels compare as plain RGB values.
		for (int i = 0; i < px.length; i++) px[i] &= 0xFFFFFF;
		return px;
	}

	private static int at(final int[] px, final int x, final int y) {
		// Rows are screenWidth pixels apart, matching the image from draw.
		return px[y * AppContext.screenWidth + x];
	}

	private static int menuRow(final int item) {
		// Row pitch 21 is the sz-menu-h value checked below; the +1 lands one pixel inside the
		// row.
		return AppContext.getIntProperty("sz-menu-y", 0) + item * 21 + 1;
	}

	private static int centre() throws InterruptedException {
		// Samples the middle of the area above the soft-key bar.
		return at(screen(), AppContext.screenWidth / 2, AppContext.screenHeight / 2);
	}

	@Test
	public void startSetsTheSizesAndShowsTheMenu() throws Exception {
		final int h = AppContext.screenHeight;
		assertEquals(176, AppContext.screenWidth);
		assertEquals(h, AppContext.canvasHeight - Font.getDefaultFont().getHeight() - 2);
		assertEquals("52", AppContext.getProperty("szw-30"));
		assertEquals("" + h, AppContext.getProperty("szh-100"));
		assertEquals("28", AppContext.getProperty("sz-menu-x"));
		assertEquals("120", AppContext.getProperty("sz-menu-w"));
		assertEquals("21", AppContext.getProperty("sz-menu-h"));
		assertEquals("19", AppContext.getProperty("sz-menubottom"));
		// The expected menu top centres three 21-pixel rows, 63 in all, below the first 40 pixels:
		// with h = 200 it is 40 + 97 / 2 = 88.
		final int y = 40 + (h - 40 - 63) / 2;
		assertEquals(y, AppContext.getIntProperty("sz-menu-y", 0));
		assertEquals(h - y - 1, AppContext.getIntProperty("sz-menufull-h", 0));
		final int[] px = screen();
		// Only the selected first row carries the highlight at x = 29, just right of sz-menu-x.
		assertEquals(MENU, at(px, 29, menuRow(0)));
		assertEquals(0xFFFFFF, at(px, 29, menuRow(1)));
		assertEquals(LOGO, at(px, 88, y / 2));
	}

	@Test
	public void menuMovesWrapsOpensAndGoesBack() throws Exception {
		// Up from the first of three rows wraps to the third.
		press(UP);
		assertEquals(MENU, at(screen(), 29, menuRow(2)));
		press(DOWN);
		assertEquals(MENU, at(screen(), 29, menuRow(0)));
		press(DOWN);
		assertEquals(MENU, at(screen(), 29, menuRow(1)));
		// Down had moved to row 1, so up and fire open the first item, whose view is red in the
		// middle.
		press(UP, FIRE);
		assertEquals(RED, centre());
		// Back returns to a fresh menu with row 0 selected, so the left soft key opens the first
		// item again.
		press(SOFT_RIGHT);
		assertEquals(MENU, at(screen(), 29, menuRow(0)));
		press(SOFT_LEFT);
		assertEquals(RED, centre());
	}

	@Test
	public void vibrateFromTheMenuPlaysThePatternAndStops() throws Exception {
		// Fire opens the first item and the left soft key starts it; the assertions expect a 400
		// ms pulse now, another after about 850 ms, and a 1 ms entry once fire is pressed.
		press(FIRE, SOFT_LEFT);
		assertEquals("[400]", VibratorDevice.durations.toString());
		Thread.sleep(850);
		assertEquals("[400, 400]", VibratorDevice.durations.toString());
		press(FIRE);
		assertEquals("[400, 400, 1]", VibratorDevice.durations.toString());
	}

	@Test
	public void patternsWrapAndRestartWhileRunning() throws Exception {
		// Left from the first pattern wraps to the blue one, and two presses of right pass back
		// through red to green.
		press(FIRE, LEFT);
		assertEquals(BLUE, centre());
		press(RIGHT, RIGHT);
		assertEquals(GREEN, centre());
		press(SOFT_LEFT, LEFT);
		assertEquals(RED, centre());
		// Restarting while running is expected to record a 1 ms entry at index 1 before the new
		// 400 ms pulse at index 2.
		assertEquals(1, (int) VibratorDevice.durations.get(1));
		assertEquals(400, (int) VibratorDevice.durations.get(2));
		// Stops the pattern so it does not record into the next test.
		press(SOFT_LEFT);
	}

	@Test
	public void randomPatternsStayUnderTheirBounds() throws Exception {
		// Opens the first item, moves to the next pattern and starts it; after one second the
		// count of entries marks where the switch happens.
		press(FIRE, RIGHT, SOFT_LEFT);
		Thread.sleep(1000);
		final int light = VibratorDevice.durations.size();
		press(RIGHT);
		Thread.sleep(2000);
		press(SOFT_LEFT);
		assertTrue(light > 1);
		for (int i = 0; i < VibratorDevice.durations.size() - 1; i++) {
			final int d = VibratorDevice.durations.get(i);
			// Every entry but the last is either 1 or under 300 ms before the switch and under
			// 1200 ms after it.
			assertTrue(d + " at " + i, d == 1 || d < (i < light ? 300 : 1200));
		}
	}

	@Test
	public void leavingOrHidingStopsTheVibration() throws Exception {
		// Leaving with the right soft key is expected to add a 1 ms entry after the first pulse.
		press(FIRE, SOFT_LEFT, SOFT_RIGHT);
		assertEquals("[400, 1]", VibratorDevice.durations.toString());
		press(FIRE, SOFT_LEFT);
		final Display display = Display.getDisplay(AppContext.midlet);
		final javax.microedition.lcdui.Displayable canvas = display.getCurrent();
		// Showing another screen and coming back hides the canvas, which is expected to stop the
		// second run the same way.
		display.setCurrent(new Form("other"));
		Thread.sleep(150);
		display.setCurrent(canvas);
		assertEquals("[400, 1, 400, 1]", VibratorDevice.durations.toString());
	}

	@Test
	public void messageStyleIgnoresTheKeysAndDrawsNoPattern() throws Exception {
		// Built directly, not through showView, so the view is not the current one.
		final VibrationView view = new VibrationView();
		view.init(0, 0, Parser.parse("<view menu-style='message'/>"), true);
		view.keyPressed(SOFT_LEFT, 0);
		view.keyPressed(0, Canvas.FIRE);
		view.keyPressed(0, Canvas.LEFT);
		assertEquals(0xFFFFFF, at(paint(view), AppContext.screenWidth / 2, AppContext.screenHeight / 2));
		assertTrue(VibratorDevice.durations.isEmpty());
	}

	/**
	 * Shared start of a 100 by 20 black text element; each test closes it.
	 */
	private static final String TEXT = "<view><text w='100' h='20' color='0'";

	private static int[] paint(final Widget view) throws InterruptedException {
		return draw(view::paint);
	}

	private static int[] paint(final String xml) throws InterruptedException {
		final ViewManager view = new ViewManager();
		view.init(0, 0, Parser.parse(xml), true);
		return paint(view);
	}

	private static int dark(final int[] px) {
		int n = 0;
		// Counts pixels that are not white.
		for (int i = 0; i < px.length; i++) if (px[i] != 0xFFFFFF) n++;
		return n;
	}

	@Test
	public void textIsTheBoundValueElseTheSourceElseItsOwn() throws Exception {
		assertTrue(dark(paint(TEXT + ">abc</text></view>")) > 0);
		assertArrayEquals(paint(TEXT + ">abc</text></view>"), paint(TEXT + " src='abc'/></view>"));
		// A src naming a properties file is expected to paint as its line of text.
		assertArrayEquals(paint(TEXT + ">vibo=random</text></view>"), paint(TEXT + " src='/vibo_3.prop'/></view>"));
		AppContext.setProperty("t.text", "Bound", false);
		// A bound value is expected to win over both src and the element's own text.
		assertArrayEquals(paint(TEXT + ">Bound</text></view>"),
			paint(TEXT + " data-binding='t.text' src='/vibo_3.prop'>own</text></view>"));
	}

	@Test
	public void manualScrollStepsOnATapAndStopsAtItsEnds() throws Exception {
		final ViewManager view = new ViewManager();
		// Nine lines in a 60-pixel box at y = 10 give more text than fits, so the box can scroll.
		view.init(0, 0, Parser.parse("<view><text y='10' w='100' h='60' scroll-mode='manual' arrow-pos='outside' color='0'>"
			+ "X\n\n\n\n\n\n\n\nXXXXXXXX</text></view>"), true);
		final int w = AppContext.screenWidth;
		// Keeps rows 10 to 69, the box's own pixels.
		final int[] start = Arrays.copyOfRange(paint(view), 10 * w, 70 * w);
		// One tap and one update move the text by one step.
		view.keyPressed(0, Canvas.DOWN);
		view.keyReleased(0, Canvas.DOWN);
		view.update();
		final int[] step = Arrays.copyOfRange(paint(view), 10 * w, 70 * w);
		assertFalse(Arrays.equals(start, step));
		// A further update without a held key must not move it.
		view.update();
		assertArrayEquals(step, Arrays.copyOfRange(paint(view), 10 * w, 70 * w));
		// Holding down for 30 updates reaches the end: the last two frames match and more text
		// shows than at the start.
		int[][] shown = scroll(view, Canvas.DOWN);
		assertArrayEquals(shown[0], shown[1]);
		assertTrue(dark(shown[1]) > dark(start));
		// Holding up as long returns to the first frame.
		shown = scroll(view, Canvas.UP);
		assertArrayEquals(start, shown[1]);
	}

	/** Holds the key for 30 updates; returns the box's pixels after the last two. */
	private static int[][] scroll(final ViewManager view, final int action) throws InterruptedException {
		final int w = AppContext.screenWidth;
		final int[][] shown = new int[2][];
		view.keyPressed(0, action);
		for (int i = 0; i < 30; i++) {
			view.update();
			// i % 2 alternates slots, so shown[0] comes from update 29 and shown[1] from update
			// 30.
			shown[i % 2] = Arrays.copyOfRange(paint(view), 10 * w, 70 * w);
		}
		return shown;
	}

	@Test
	public void imageIsPlacedAlignedAndClippedInItsBox() throws Exception {
		// x names the property szw-10; the logo is aligned right and bottom in its box, and the
		// second image has no src.
		final int[] px = paint("<view><image src='/logo.png' x='szw-10' y='4' w='100' h='20' halign='right' valign='bottom'/>"
			+ "<image w='10' h='10'/></view>");
		// Pixels just inside the logo's corners are the logo colour and those just outside are
		// white, so the bottom edge is at row 23 of the box from y = 4 to 23.
		assertEquals(LOGO, at(px, 53, 4));
		assertEquals(LOGO, at(px, 116, 23));
		assertEquals(0xFFFFFF, at(px, 52, 10));
		assertEquals(0xFFFFFF, at(px, 117, 10));
		assertEquals(0xFFFFFF, at(px, 60, 24));
		// The image without a source draws nothing.
		assertEquals(0xFFFFFF, at(px, 1, 1));
	}

	@Test
	public void boundWidgetsReloadOnlyWhenNotified() throws Exception {
		final ViewManager view = new ViewManager();
		view.init(0, 0, Parser.parse("<view><image data-binding='t.img' w='48' h='48'/>"
			+ "<text data-binding='t.label' y='50' w='100' h='20' color='0'/></view>"), true);
		// With notify set, the bound image and text reload at once.
		AppContext.setProperty("t.img", "/vibo_1.png", true);
		AppContext.setProperty("t.label", "Bound", true);
		final int[] px = paint(view);
		// Changes without notify must leave the painted pixels as they were.
		AppContext.setProperty("t.img", "/vibo_3.png", false);
		AppContext.setProperty("t.label", "Other", false);
		assertArrayEquals(px, paint(view));
		// The result matches a view built with the same values written in directly.
		assertArrayEquals(paint("<view><image src='/vibo_1.png' w='48' h='48'/>"
			+ "<text y='50' w='100' h='20' color='0'>Bound</text></view>"), px);
	}

	@Test
	public void resourceLoaderServesTheAboutLogo() throws Exception {
		// Up wraps to the last menu item and fire opens it; its logo is expected from the
		// background loader.
		press(UP, FIRE);
		assertEquals(1, ViewManager.resources.getStatus("logo.png"));
		assertEquals(LOGO, at(screen(), 88, 11));
		final ResourceLoader loader = new ResourceLoader("none.png");
		Thread.sleep(200);
		// A name without an image is expected to reach status 2 within 200 ms.
		assertEquals(2, loader.getStatus("none.png"));
	}

	@Test
	public void wrapBreaksAtNewLinesAndBetweenWords() throws Exception {
		final Font font = Font.getDefaultFont();
		// The width fits "b c" exactly, so those words share a line, the long word stands alone,
		// and the newline starts "d" on its own line.
		assertArrayEquals(new String[] { "a", "averylongwordwiderthanthebox", "b c", "d" },
			TextWrapper.wrap("a averylongwordwiderthanthebox b c\nd", font.stringWidth("b c"), font));
	}

	@Test
	public void clipStackRestoresTheOuterClip() throws Exception {
		final Graphics g = Image.createImage(50, 50).getGraphics();
		final int[] clips = new int[3];
		onDisplay(() -> {
			g.setClip(5, 5, 30, 30);
			AppContext.pushClip(g, 10, 10, 40, 40);
			AppContext.pushClip(g, 0, 0, 12, 12);
			clips[0] = g.getClipWidth();
			AppContext.popClip(g);
			clips[1] = g.getClipHeight();
			AppContext.popClip(g);
			clips[2] = g.getClipX() + g.getClipY() + g.getClipWidth() + g.getClipHeight();
		});
		// The clips go 5,5,30,30 then 10,10,25,25 then 10,10,2,2, so the width read is 2, the
		// first pop gives height 25, and the second restores 5 + 5 + 30 + 30 = 70.
		assertArrayEquals(new int[] { 2, 25, 70 }, clips);
	}

	@Test
	public void parserReadsAttributesTextEntitiesAndSelfClosingElements() throws Exception {
		// Covers a declaration, a comment, both quote styles, entities, a self-closing item and
		// text that is trimmed before decoding.
		final Attributes root = Parser.parse("<?xml version='1.0'?><!-- view --><view a=\"1\" b='x &amp; y'>\n"
			+ " <item href='h'/>\n <text> a &lt;b&gt; &quot;c&apos; </text>\n</view>");
		assertEquals("view", root.name);
		assertEquals("", root.text);
		assertEquals("1", root.values.get("a"));
		assertEquals("x & y", root.values.get("b"));
		assertEquals(2, root.children.size());
		final Attributes item = (Attributes) root.children.elementAt(0);
		assertEquals("h", item.values.get("href"));
		assertEquals(0, item.children.size());
		assertEquals("a <b> \"c'", ((Attributes) root.children.elementAt(1)).text);
	}
}
