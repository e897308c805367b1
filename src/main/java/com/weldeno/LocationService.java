/*
 * Background service that follows GPS fixes and reports the driver's position to the server. Setup
 * in onStart happens once per service instance, guarded by the listener field. It registers a GPS
 * listener and starts a five-minute loop that posts the last known fix while driver status is 1.
 * While a booking or a non-zero driver status is stored, each GPS fix is posted with the distance
 * covered during an active trip, saved to preferences and announced by a broadcast. onDestroy
 * removes the listener and every pending handler task.
 */
package com.weldeno;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.weldeno.utility.SendXmlAsync;
import com.weldeno.utility.ToroDriverSharedPreferences;
import com.weldeno.utility.XmlListener;

public class LocationService extends Service implements XmlListener {

	Handler mHandler;
	public static final String BROADCAST_ACTION = "Hello World";
	Intent intent;
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	public LocationManager locationManager;
	public MyLocationListener listener;
	public Location previousBestLocation = null;
	Location location;
	int counter = 0;
	ToroDriverSharedPreferences dPrefrnce;
	public static String bestProvider;
	Criteria criteria;

	@Override
	public void onCreate() {
		super.onCreate();
		intent = new Intent(BROADCAST_ACTION);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The preferences wrapper is recreated on every start, but the GPS listener and the timer
		// are set up only on the first.
		dPrefrnce = new ToroDriverSharedPreferences(LocationService.this);
		if (listener == null) {
			locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			listener = new MyLocationListener();
			// Fixes arrive no more often than every four seconds and only after at least 25 metres
			// of movement.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 25, listener);
			mHandler = new Handler();
			criteria = new Criteria();
			// Best enabled provider, chosen with an empty Criteria; it serves the periodic
			// last-known-fix report.
			bestProvider = locationManager.getBestProvider(criteria, true);
			latLongUpdated();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("STOP_SERVICE", "DONE");
		locationManager.removeUpdates(listener);
		// Clearing all handler messages also ends the five-minute latLongUpdated loop.
		mHandler.removeCallbacksAndMessages(null);
	}

	public class MyLocationListener implements LocationListener ,XmlListener{

		@Override
		public void onLocationChanged(Location loc) {

				// Fixes are dropped unless a booking is stored or the driver status is non-zero.
				if ((dPrefrnce.getBookingId() != 0 || dPrefrnce.getdriverStatus() != 0)) {
					
					// Skips a fix equal to the stored position; the stored values are floats
					// widened to double for the comparison.
					if(dPrefrnce.getLatitude()!=loc.getLatitude() || dPrefrnce.getLongitude()!=loc.getLongitude()){
						double distance = 0.0;
						Location oldLoc = new Location("");
						
						int bookingId = 0;
						// Distance is computed only for a booking with an active trip; otherwise
						// bookingId and distance are both sent as 0.
						if(dPrefrnce.getBookingId()>0 && dPrefrnce.getTripStatus()){
							oldLoc.setLatitude(dPrefrnce.getLatitude());
							oldLoc.setLongitude(dPrefrnce.getLongitude());
							bookingId = dPrefrnce.getBookingId();
							// A stored 0,0 means no earlier fix, so the first report of a trip
							// carries zero distance.
							if (oldLoc.getLatitude() == 0.0 && oldLoc.getLongitude() == 0.0) {
								distance = 0.0;
							} else {
								// metres to miles, capped at one mile per update
								distance = oldLoc.distanceTo(loc) * 0.000621371;
								// Example: 800 m gives about 0.497 miles and is kept; 2000 m gives
								// about 1.243 and is cut to 1.0.
								if (distance > 1.0) {
									distance = 1.0;
								}
							}
						}
						
						String DriverDetailsXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
								+ "<driverStatus>"
								+ "<driverId>"
								+ "<![CDATA[" + dPrefrnce.getDriverId() + "]]>"
								+ "</driverId>"
								+ "<latitdue>"
								+ "<![CDATA[" + loc.getLatitude() + "]]>"
								+ "</latitdue>"
								+ "<longitude>"
								+ "<![CDATA[" + loc.getLongitude() + "]]>"
								+ "</longitude>"
								+ "<bookingId>"
								+ "<![CDATA[" + bookingId + "]]>"
								+ "</bookingId>"
								+ "<distance>"
								+ "<![CDATA[" + distance + "]]>"
								+ "</distance>"
								+ "</driverStatus>";
						new SendXmlAsync("https://partner.service.example"
								+ "/driverWebservice/latLongUpdateWithDistance",DriverDetailsXML, MyLocationListener.this,
								null, false).execute();
						
						// The new position becomes the reference for the next duplicate check and
						// distance, stored at float precision.
						dPrefrnce.setLatitude((float)loc.getLatitude());
						dPrefrnce.setLongitude((float)loc.getLongitude());
						try{
							Bundle bundle = new Bundle();
							bundle.putBoolean("updateDriverLoc", true);
				        	Intent gpsIntent = new Intent("android.intent.action.SmsReceiver").putExtras(bundle);
				            // Only receivers holding the C2D_MESSAGE permission get the broadcast,
				            // and any failure is ignored.
				            sendBroadcast(gpsIntent, Manifest.permission.C2D_MESSAGE);
				        }catch(Exception e){
				        	
				        }
					}
				}
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
		@Override
		public void onResponse(String respose) {
			Log.e("TAG", respose);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onResponse(String respose) {
		Log.e("", respose);
	}
	
	public void latLongUpdated(){
		try
		{
			// Reporting needs a provider, a manager, driver status exactly 1 and a last known fix;
			// the reschedule below runs whether or not a report was sent.
			if(bestProvider!=null){
				if(locationManager!=null && dPrefrnce.getdriverStatus()==1){
					location = locationManager.getLastKnownLocation(bestProvider);
					if(location!=null)
					{
						String DriversCurrentLatLongXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
								+ "<driverCurrentLatLong>"
								+ "<driverId>"
								+ "<![CDATA[" + dPrefrnce.getDriverId() + "]]>"
								+ "</driverId>"
								+ "<latitude>"
								+ "<![CDATA[" + location.getLatitude() + "]]>"
								+ "</latitude>"
								+ "<longitude>"
								+ "<![CDATA[" + location.getLongitude() + "]]>"
								+ "</longitude>"
								+"</driverCurrentLatLong>";
						new SendXmlAsync("https://partner.service.example/driverWebservice/latLongUpdateNew", DriversCurrentLatLongXML,LocationService.this, null, false).execute();
					}
				}
			}
			// repeat every five minutes
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					latLongUpdated();
				}
			}, 5 * 60* 1000);
		}
	    catch(Exception e)
	    {
			
	    }
	}
}
