/*
 * Holds one process-wide, eagerly created pair of current coordinates that any class can read or
 * update.
 */
package com.weldeno.utility;

public class UtilsSingleton {
	private static final UtilsSingleton instance = new UtilsSingleton();
	/**
	 * Both are 0.0 until their setters are first called.
	 */
	private double current_lat, current_longi;

	public static UtilsSingleton getInstance() {
		return instance;
	}

	public double getCurrent_lat() {
		return current_lat;
	}

	public void setCurrent_lat(double current_lat) {
		this.current_lat = current_lat;
	}

	public double getCurrent_longi() {
		return current_longi;
	}

	public void setCurrent_longi(double current_longi) {
		this.current_longi = current_longi;
	}
}
