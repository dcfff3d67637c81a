package app.widget;

import app.ui.core.runtime.AppContext;

import java.util.Hashtable;

/**
 * Loads the named images in the background, each from "/" + name.
 */
public final class ResourceLoader implements Runnable {

	private static final Integer LOADED = new Integer(1), MISSING = new Integer(2);

	private final String[] names;

	private final Hashtable images = new Hashtable();

	private final Hashtable status = new Hashtable();

	/**
	 * The names are comma-separated and trimmed; loading starts at once on a thread of its own.
	 */
	public ResourceLoader(final String list) {
		names = AppContext.split(list, ',');
		new Thread(this).start();
	}

	public void run() {
		for (int i = 0; i < names.length; i++) {
			final Object img = AppContext.loadImage("/" + names[i], false);
			if (img != null) images.put(names[i], img);
			// status is written after images, so a status of 1 means getResource already returns
			// the image.
			status.put(names[i], img != null ? LOADED : MISSING);
		}
	}

	/**
	 * 0 while the name is not loaded yet, 1 once it is loaded, 2 when it has no image.
	 */
	public int getStatus(final String name) {
		final Integer s = (Integer) status.get(name);
		return s == null ? 0 : s.intValue();
	}

	public Object getResource(final String name) {
		return images.get(name);
	}
}
