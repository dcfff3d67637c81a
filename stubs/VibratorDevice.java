import java.util.Vector;

import org.microemu.device.j2se.J2SEDevice;

/**
 * Stand-in for the phone's vibrator: MicroEmulator's device does nothing on vibrate, so this one
 * prints "vibrate N" for each call, keeps the durations and answers that it vibrated.
 */
public class VibratorDevice extends J2SEDevice {

	public static final Vector<Integer> durations = new Vector<Integer>();

	public boolean vibrate(final int duration) {
		System.out.println("vibrate " + duration);
		durations.addElement(duration);
		return true;
	}
}
