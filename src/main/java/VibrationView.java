/*
 * Shows one of several numbered vibration patterns as an image and lets the user step through them
 * with left and right and start or stop playback with select or fire. If the "menu-style"
 * attribute contains "message", viboImage stays null and every key and paint branch here is
 * skipped. startVibration turns the pattern's property file into an array of millisecond
 * durations. paint then walks that array, alternating vibration and pause each time nextTime has
 * passed, so playback only advances while the view is being repainted. hideNotify stops the
 * vibration.
 */
import app.ui.core.runtime.AppContext;
import app.widget.ViewManager;
import app.xml.dom.Attributes;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * Vibration pattern view.
 */
public final class VibrationView extends ViewManager {
	
	/**
	 * Durations in milliseconds, kept as strings. Even indices vibrate and odd indices pause,
	 * because index 0 starts with vibrating set to true and each step flips it.
	 */
	private String[] pattern = null;
	private long nextTime;
	private int patternIndex;
	/**
	 * Number of patterns. currentIndex runs from 1 to this value and wraps at both ends.
	 */
	private int maxIndex = 1;
	private int currentIndex;
	
	private Image viboImage, prevImage, nextImage;
	
	private boolean running;
	private boolean vibrating;
	/**
	 * Horizontal shake of the pattern image. While vibrating it moves one pixel per paint between
	 * -2 and 2, reversing at each end.
	 */
	private int swingOffset;
	private boolean swingForward;

	public final void init (final int x, final int y, final Attributes attrs, final boolean transition) {
		
		//Ignore para mensagem.
		final String text = AppContext.getAttribute(attrs, "menu-style");
		if (text != null && text.length() > 0 &&
		text.indexOf("message") != -1) {
			viboImage = null;
		}
		else {
			viboImage = AppContext.loadImage("/vibo_1.png",false);
			prevImage = AppContext.loadImage("/previous.png",false);
			nextImage = AppContext.loadImage("/next.png",false);
			running = false;
			swingOffset = 0;
			swingForward = true;
			// The label offers "start" because playback is off after init.
			AppContext.setActionLabel(AppContext.getProperty("str.start"));
			maxIndex = AppContext.getIntProperty("vibonr",1);
			currentIndex = 1;
		}
		super.init(x,y,attrs,transition);
	}
	
	private void startVibration() {
		patternIndex = 0;
		nextTime = 0;
		// The chosen pattern comes from /vibo_<currentIndex>.prop, and its "vibo" property is read
		// right after loading.
		AppContext.loadProperties("/vibo_"+currentIndex+".prop");
		String pat = AppContext.getProperty("vibo");
		if (pat == null) {
			AppContext.showLoadError();
			return;
		}
		// Any pattern containing "random" becomes 50 random durations. The bound passed to random
		// is 300 if the pattern also contains "light", and 1200 otherwise.
		if (pat.indexOf("random") != -1) {
			pattern = new String[50];
			for (int i = 0; i <pattern.length; i++)
				if (pat.indexOf("light") != -1)
					pattern[i] = ""+AppContext.random(300);
				else
					pattern[i] = ""+AppContext.random(1200);
		} else {
			// Otherwise the pattern is a comma list. For example, "500,200,500" vibrates 500 ms,
			// pauses 200 ms, vibrates 500 ms, and then paint wraps to index 0.
			pattern = AppContext.split(pat, ',');
		} 
		if (pattern != null && pattern.length > 0) {
			final int duration = Integer.parseInt(pattern[patternIndex]);
			nextTime = System.currentTimeMillis() + duration;
			Display.getDisplay(AppContext.midlet).vibrate(duration);
			vibrating = true;
		}
		running = true;
	}

	private void stopVibration() {
		running = false;
		vibrating = false;
		// A new vibrate call replaces any vibration in progress, so a 1 ms request cuts the
		// current one short.
		Display.getDisplay(AppContext.midlet).vibrate(1);
	}

	public final void keyPressed (final int keyCode, final int gameAction) {
	
		if (viboImage != null) {
			// Wraps backwards. With maxIndex 3, pressing left at pattern 1 goes to 3.
			if (gameAction == Canvas.LEFT) {
				//Previous pattern
				if (currentIndex == 1)
					currentIndex = maxIndex;
				else
					currentIndex--;
				// If the image fails to load, the previous pattern's image stays on screen.
				try {
					viboImage = Image.createImage("/vibo_"+(currentIndex)+".png");
				} catch(Exception e) {}
				// Restarts playback so the newly chosen pattern plays at once from its first
				// segment.
				if (running) {
					stopVibration();
					startVibration();
				}
			}
			if (gameAction == Canvas.RIGHT) {
				//Next pattern
				if (currentIndex == maxIndex)
					currentIndex = 1;
				else
					currentIndex++;
				try {
					viboImage = Image.createImage("/vibo_"+(currentIndex)+".png");
				} catch(Exception e) {}
				if (running) {
					stopVibration();
					startVibration();
				}
			}
			if (keyCode == AppContext.selectKeyCode || gameAction == Canvas.FIRE) {
				running = !running;
				if (running) {
					AppContext.setActionLabel(AppContext.getProperty("str.stop"));
					startVibration();
				} else {
					AppContext.setActionLabel(AppContext.getProperty("str.start"));
					stopVibration();
				}
			}
		}
		// The superclass receives every key, including the ones handled here.
		super.keyPressed(keyCode,gameAction);
	}

	public final void keyReleased (final int keyCode, final int gameAction) { super.keyReleased(keyCode,gameAction); }

	public final void paint (final Graphics g) {
		//Background
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,AppContext.screenWidth,AppContext.canvasHeight);
		if (viboImage != null) {
			g.drawImage(prevImage,0,AppContext.screenHeight>>1,Graphics.LEFT|Graphics.VCENTER);
			g.drawImage(nextImage,AppContext.screenWidth,AppContext.screenHeight>>1,Graphics.RIGHT|Graphics.VCENTER);
			//Image
			g.drawImage(viboImage,(AppContext.screenWidth>>1)+swingOffset,AppContext.screenHeight>>1, Graphics.VCENTER|Graphics.HCENTER);
			// The image only shakes during vibration segments, not during pauses.
			if (running && vibrating) {
				if (swingForward) {
					if (swingOffset > -2)
						swingOffset--;
					else
						swingForward = false;
				} else {
					if (swingOffset < 2)
						swingOffset++;
					else
						swingForward = true;
				}
			}
			if (pattern != null && pattern.length > 0 && running) {
				// Timing is checked only when paint runs, so a segment can last longer than its
				// duration if repaints are slow.
				if (System.currentTimeMillis() > nextTime) {
					//Pattern simple parse
					patternIndex++;
					if (patternIndex < pattern.length) {
						vibrating = !vibrating;
						final int duration = Integer.parseInt(pattern[patternIndex]);
						nextTime = System.currentTimeMillis() + duration;
						if (vibrating) {
							Display.getDisplay(AppContext.midlet).vibrate(duration);
						}
					} else {
						// After the last segment the pattern loops from index 0 and always resumes
						// with vibration.
						patternIndex = 0;
						final int duration = Integer.parseInt(pattern[patternIndex]);
						nextTime = System.currentTimeMillis() + duration;
						Display.getDisplay(AppContext.midlet).vibrate(duration);
						vibrating = true;
					}
				}
			}
		}
		super.paint(g);
	}

	public final void hideNotify (final boolean permanent) {
		//Stop vibrating.
		if (running) stopVibration();
		super.hideNotify(permanent);
	}
}
