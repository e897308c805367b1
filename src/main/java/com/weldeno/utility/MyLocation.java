/*
 * Holds only an empty nested abstract class, LocationResult, with no members.
 */
package com.weldeno.utility;

public class MyLocation {
	public static abstract class LocationResult {
	}
}
