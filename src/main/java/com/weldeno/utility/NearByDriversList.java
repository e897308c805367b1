package com.weldeno.utility;

// One driver of the getNearByDrivers reply, read with Gson.
public class NearByDriversList {
	public int id;
	public String taxiType;
	public double driverLat;
	public double driverLong;
}
