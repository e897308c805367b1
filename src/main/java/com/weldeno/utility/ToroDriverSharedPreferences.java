/*
 * Maps each property to one key in the private "ToroDriverPrefs" file, so all instances, built
 * from any Context, share the same values. Getters return 0, false or "" for a key never stored,
 * and every setter writes a single key and commits it at once.
 */
package com.weldeno.utility;

import android.content.Context;
import android.content.SharedPreferences;

// The logged-in driver's state, kept across launches.
public class ToroDriverSharedPreferences {
	private final SharedPreferences prefs;

	public ToroDriverSharedPreferences(Context context) {
		prefs = context.getSharedPreferences("ToroDriverPrefs", Context.MODE_PRIVATE);
	}

	/**
	 * Removes every key, so afterwards each getter returns its default, such as 0 for
	 * getBookingId.
	 */
	public void clearPrefRence() {
		prefs.edit().clear().commit();
	}

	public int getBookingId() {
		return prefs.getInt("bookingId", 0);
	}

	/**
	 * commit writes to disk synchronously on the calling thread, unlike apply.
	 */
	public void setBookingId(int bookingId) {
		prefs.edit().putInt("bookingId", bookingId).commit();
	}

	public int getRiderId() {
		return prefs.getInt("riderId", 0);
	}

	public void setRiderId(int riderId) {
		prefs.edit().putInt("riderId", riderId).commit();
	}

	public boolean getTripStatus() {
		return prefs.getBoolean("tripStatus", false);
	}

	public void setTripStatus(boolean tripStatus) {
		prefs.edit().putBoolean("tripStatus", tripStatus).commit();
	}

	public int getdriverStatus() {
		return prefs.getInt("driverStatus", 0);
	}

	public void setdriverStatus(int driverStatus) {
		prefs.edit().putInt("driverStatus", driverStatus).commit();
	}

	/**
	 * Coordinates are stored as float, which keeps about seven significant digits: a latitude of
	 * 12.97159876 reads back as roughly 12.971599.
	 */
	public float getLatitude() {
		return prefs.getFloat("latitude", 0);
	}

	public void setLatitude(float latitude) {
		prefs.edit().putFloat("latitude", latitude).commit();
	}

	public float getLongitude() {
		return prefs.getFloat("longitude", 0);
	}

	public void setLongitude(float longitude) {
		prefs.edit().putFloat("longitude", longitude).commit();
	}

	/**
	 * The driver id is kept as a String, unlike the int booking and rider ids.
	 */
	public String getDriverId() {
		return prefs.getString("driverId", "");
	}

	public void setDriverId(String driverId) {
		prefs.edit().putString("driverId", driverId).commit();
	}

	public String getFirstName() {
		return prefs.getString("firstName", "");
	}

	public void setFirstName(String firstName) {
		prefs.edit().putString("firstName", firstName).commit();
	}

	public String getLastname() {
		return prefs.getString("lastname", "");
	}

	public void setLastname(String lastname) {
		prefs.edit().putString("lastname", lastname).commit();
	}

	/**
	 * userName, email and taxiId are only written here; this class offers no getter for them.
	 */
	public void setUserName(String userName) {
		prefs.edit().putString("userName", userName).commit();
	}

	public void setEmail(String email) {
		prefs.edit().putString("email", email).commit();
	}

	public String getGcm() {
		return prefs.getString("gcm", "");
	}

	public void setGcm(String gcm) {
		prefs.edit().putString("gcm", gcm).commit();
	}

	/**
	 * The flag is stored as text, not boolean, so an unset flag reads as "", not false.
	 */
	public String getIsFareUpdateAvailable() {
		return prefs.getString("isFareUpdateAvailable", "");
	}

	public void setIsFareUpdateAvailable(String isFareUpdateAvailable) {
		prefs.edit().putString("isFareUpdateAvailable", isFareUpdateAvailable).commit();
	}

	public void setTaxiId(String taxiId) {
		prefs.edit().putString("taxiId", taxiId).commit();
	}

	public String getTaxiModel() {
		return prefs.getString("taxiModel", "");
	}

	public void setTaxiModel(String taxiModel) {
		prefs.edit().putString("taxiModel", taxiModel).commit();
	}

	public String getTaxiNumber() {
		return prefs.getString("taxiNumber", "");
	}

	public void setTaxiNumber(String taxiNumber) {
		prefs.edit().putString("taxiNumber", taxiNumber).commit();
	}

	public String getTaxiType() {
		return prefs.getString("taxiType", "");
	}

	public void setTaxiType(String taxiType) {
		prefs.edit().putString("taxiType", taxiType).commit();
	}

	/**
	 * No setter exists here for imageUrl, phone or rating, so these three read whatever the same
	 * keys hold in this file, or "".
	 */
	public String getImageUrl() {
		return prefs.getString("imageUrl", "");
	}

	public String getPhone() {
		return prefs.getString("phone", "");
	}

	public String getRating() {
		return prefs.getString("rating", "");
	}
}
