import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import app.ui.core.runtime.AppContext;
import app.ui.core.runtime.TextWrapper;
import app.widget.ResourceLoader;
import app.widget.ViewManager;
import app.xml.dom.Parser;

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

	private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	private static final int MENU = 0x99CCFF, RED = 0xCC3333, GREEN = 0x339933, BLUE = 0x3333CC, LOGO = 0xFF9900;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "--device", "VibratorDevice", "MIDletEntry" });
		for (int i = 0; i < 100 && AppContext.getProperty("sz-menu-y") == null; i++) Thread.sleep(50);
		Thread.sleep(300);
	}

	/** Every test starts on the menu with its first item selected. */
	@Before
	public void menu() {
		AppContext.showView("main.view");
		VibratorDevice.durations.clear();
	}

	/** The right soft key on the menu ends the program: the launcher takes its place. */
	@AfterClass
	public static void exitFromTheMenu() throws Exception {
		AppContext.showView("main.view");
		press(SOFT_RIGHT);
		assertNotSame(AppContext.midlet, MIDletBridge.getCurrentMIDlet());
	}

	private static void press(final int... keys) throws InterruptedException {
		final DisplayAccess d = MIDletBridge.getMIDletAccess(AppContext.midlet).getDisplayAccess();
		for (int key : keys) {
			d.keyPressed(key);
			d.keyReleased(key);
		}
		Thread.sleep(150);
	}

	private static int[] screen() {
		final Image img = Image.createImage(AppContext.screenWidth, AppContext.canvasHeight);
		MIDletBridge.getMIDletAccess(AppContext.midlet).getDisplayAccess().paint(img.getGraphics());
		return pixels(img);
	}

	private static int[] pixels(final Image img) {
		final int[] px = new int[img.getWidth() * img.getHeight()];
		img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		for (int i = 0; i < px.length; i++) px[i] &= 0xFFFFFF;
		return px;
	}

	private static int at(final int[] px, final int x, final int y) {
		return px[y * AppContext.screenWidth + x];
	}

	private static int menuRow(final int item) {
		return AppContext.getIntProperty("sz-menu-y", 0) + item * 21 + 1;
	}

	private static int centre() {
		return at(screen(), AppContext.screenWidth / 2, AppContext.screenHeight / 2);
	}

	@Test
	public void startSetsTheSizesAndShowsTheMenu() {
		final int h = AppContext.screenHeight;
		assertEquals(176, AppContext.screenWidth);
		assertEquals(h, AppContext.canvasHeight - Font.getDefaultFont().getHeight() - 2);
		assertEquals("52", AppContext.getProperty("szw-30"));
		assertEquals("" + h, AppContext.getProperty("szh-100"));
		assertEquals("28", AppContext.getProperty("sz-menu-x"));
		assertEquals("120", AppContext.getProperty("sz-menu-w"));
		assertEquals("21", AppContext.getProperty("sz-menu-h"));
		assertEquals("19", AppContext.getProperty("sz-menubottom"));
		final int y = 40 + (h - 40 - 63) / 2;
		assertEquals(y, AppContext.getIntProperty("sz-menu-y", 0));
		assertEquals(h - y - 1, AppContext.getIntProperty("sz-menufull-h", 0));
		final int[] px = screen();
		assertEquals(MENU, at(px, 29, menuRow(0)));
		assertEquals(0xFFFFFF, at(px, 29, menuRow(1)));
		assertEquals(LOGO, at(px, 88, y / 2));
	}

	@Test
	public void menuMovesWrapsOpensAndGoesBack() throws Exception {
		press(UP);
		assertEquals(MENU, at(screen(), 29, menuRow(2)));
		press(DOWN);
		assertEquals(MENU, at(screen(), 29, menuRow(0)));
		press(DOWN);
		assertEquals(MENU, at(screen(), 29, menuRow(1)));
		press(UP, FIRE);
		assertEquals(RED, centre());
		press(SOFT_RIGHT);
		assertEquals(MENU, at(screen(), 29, menuRow(0)));
		press(SOFT_LEFT);
		assertEquals(RED, centre());
	}

	@Test
	public void vibrateFromTheMenuPlaysThePatternAndStops() throws Exception {
		press(FIRE, SOFT_LEFT);
		assertEquals("[400]", VibratorDevice.durations.toString());
		Thread.sleep(850);
		assertEquals("[400, 400]", VibratorDevice.durations.toString());
		press(FIRE);
		assertEquals("[400, 400, 1]", VibratorDevice.durations.toString());
	}

	@Test
	public void patternsWrapAndRestartWhileRunning() throws Exception {
		press(FIRE, LEFT);
		assertEquals(BLUE, centre());
		press(RIGHT, RIGHT);
		assertEquals(GREEN, centre());
		press(SOFT_LEFT, LEFT);
		assertEquals(RED, centre());
		assertEquals(1, (int) VibratorDevice.durations.get(1));
		assertEquals(400, (int) VibratorDevice.durations.get(2));
		press(SOFT_LEFT);
	}

	@Test
	public void randomPatternsStayUnderTheirBounds() throws Exception {
		press(FIRE, RIGHT, SOFT_LEFT);
		Thread.sleep(1000);
		final int light = VibratorDevice.durations.size();
		press(RIGHT);
		Thread.sleep(2000);
		press(SOFT_LEFT);
		assertTrue(light > 1);
		for (int i = 0; i < VibratorDevice.durations.size() - 1; i++) {
			final int d = VibratorDevice.durations.get(i);
			assertTrue(d + " at " + i, d == 1 || d < (i < light ? 300 : 1200));
		}
	}

	@Test
	public void leavingOrHidingStopsTheVibration() throws Exception {
		press(FIRE, SOFT_LEFT, SOFT_RIGHT);
		assertEquals("[400, 1]", VibratorDevice.durations.toString());
		press(FIRE, SOFT_LEFT);
		final Display display = Display.getDisplay(AppContext.midlet);
		final javax.microedition.lcdui.Displayable canvas = display.getCurrent();
		display.setCurrent(new Form("other"));
		Thread.sleep(150);
		display.setCurrent(canvas);
		assertEquals("[400, 1, 400, 1]", VibratorDevice.durations.toString());
	}

	@Test
	public void messageStyleIgnoresTheKeysAndDrawsNoPattern() {
		final VibrationView view = new VibrationView();
		view.init(0, 0, Parser.parse("<view menu-style='message'/>"), true);
		view.keyPressed(SOFT_LEFT, 0);
		view.keyPressed(0, Canvas.FIRE);
		view.keyPressed(0, Canvas.LEFT);
		final Image img = Image.createImage(AppContext.screenWidth, AppContext.canvasHeight);
		view.paint(img.getGraphics());
		assertEquals(0xFFFFFF, at(pixels(img), AppContext.screenWidth / 2, AppContext.screenHeight / 2));
		assertTrue(VibratorDevice.durations.isEmpty());
	}
}
