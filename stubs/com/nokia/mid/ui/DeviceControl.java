package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves. The backlight is a device: here
 * it only keeps the level last set, as the phone's screen would show it.
 */
public final class DeviceControl {

	/**
	 * The level (0 to 100) last set for light 0, the backlight.
	 */
	public static int lightLevel;

	private DeviceControl() {
	}

	public static void setLights(int num, int level) {
		if (num == 0) {
			lightLevel = level;
		}
	}
}
