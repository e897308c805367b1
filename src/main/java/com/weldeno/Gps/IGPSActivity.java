/*
 * Callbacks an activity implements to receive location fixes and to show GPS settings.
 */
package com.weldeno.Gps;

public interface IGPSActivity {
	void locationChanged(double longitude, double latitude);

	void displayGPSSettingsDialog();
}
