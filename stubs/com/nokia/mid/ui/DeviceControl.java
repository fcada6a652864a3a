package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl: the phone's backlight. This machine has no
 * backlight, so the level asked for is only kept.
 */
public class DeviceControl {

	public static int lightLevel;

	/**
	 * num is ignored and no light changes, unlike Nokia's class.
	 */
	public static void setLights(int num, int level) {
		lightLevel = level;
	}
}
