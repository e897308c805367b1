/*
 * Runs a taxi driver's map screen and the whole booking lifecycle on it. Push data arrives through
 * ReceivefromService, which starts a 30-second countdown with a repeating alert tone. Accept,
 * arrive, start, end, cancel, rating and logout steps are each sent as an XML request through
 * SendXmlAsync. Every reply comes back to onResponse, which picks a branch by the first JSON key
 * it finds and then toggles panels, map markers and stored preferences. dPrefrnce holds the
 * booking id, rider id and trip-started flag across restarts, and countBeepSound ties the timer,
 * the tone thread and the receiver together. onResume registers the receiver, restores the trip
 * from the server and replays any booking payload from the launch intent; onPause unregisters the
 * receiver.
 */
package com.weldeno;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.weldeno.Gps.IGPSActivity;
import com.weldeno.utility.MarkerMoving;
import com.weldeno.utility.NearByDriversList;
import com.weldeno.utility.SendXmlAsync;
import com.weldeno.utility.ToroDriverSharedPreferences;
import com.weldeno.utility.UtilityClass;
import com.weldeno.utility.UtilsSingleton;
import com.weldeno.utility.XmlListener;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * The activity is its own callback target for map camera changes, location updates and XML
 * replies, so one instance receives every SendXmlAsync result started here.
 */
public class MapView extends FragmentActivity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		GoogleMap.OnCameraChangeListener, IGPSActivity, XmlListener,
		LocationListener {

	/**
	 * Rider pickup coordinates, filled from the booking detail reply and used to place the rider's
	 * marker.
	 */
	double riderLati, riderLong;
	TextView txtRiderFullAddressZoomTitle, txtRiderFullAddressZoom;
	/**
	 * Marker for this driver's own car; getMyCurrentLocations removes and re-adds it each time it
	 * runs.
	 */
	Marker currentDriverLocationMarker;
	ImageView imgDriverProfile, imgSelctCarView, imgMapPinInfo,
			imgMyLocation;
	TextView txtDriverFullName, txtDriverPhoneNum, txtDriverRating, txtCarNam,
			txtCarNumb, txtCountDownTimer, txtRiderFullName, txtRiderLastName,
			txtRiderPhoneNum, txtRiderRating, txtDriverExpectedTime,
			txtPickupAddress, txtPickupAddressCity, txtRiderDropoffAddress,
			txtRiderDropoffAddressCity;
	/**
	 * Trip-step buttons whose visibility follows the booking stage: arriving now, then start trip,
	 * then end trip.
	 */
	ImageButton imgBtnArrivingNow, imgBtnStartTrip, imgBtnEndTrip;
	/**
	 * Panels swapped between the idle driver card (rlDriverDetails) and the active rider card
	 * (rlRiderpickupDialogbox); rlRideCancelWindowBox holds the cancel-reason buttons.
	 */
	RelativeLayout rlDriverDetails, rlRiderpickupDialogbox,
			rlRiderPhoneNumberLayout, rlRiderEstimationTimeLayout,
			rlRideCancelWindowBox;
	Button btnCancelTrip, btnDontChargeClient, btnClientNoShow,
			btnClientRequestedCancel, btnWrongAddressShown, btnOthers;

	Button btnSubmitFareSum;
	TextView txtDateFareSum;
	TextView txtFareFareSum;
	ProgressDialog pDialog;

	GoogleMap mMap;
	SupportMapFragment mySupportMapFragment;
	ToroDriverSharedPreferences dPrefrnce;
	Button btnDutyStatusChange;
	/**
	 * Created in initializeViews; it must exist before the receiver or onResume can start or
	 * cancel it.
	 */
	private CountDownTimer countDownTimer;
	LinearLayout llCountDownTimerLayout, llRiderPickupLocationLayout,
			llriderDropoffLocationLayout, llFullAddressZoomLocation;
	/**
	 * Assigned by the tone thread in playAlertTone, so it stays null until that thread has created
	 * the player.
	 */
	MediaPlayer player;
	Handler mHandler;

	/**
	 * endLat and endLNG start at 0.0 and are not changed anywhere in this class.
	 */
	double startLat, startLNG;
	double endLat = 0.0, endLNG = 0.0;
	FragmentManager myFragmentManager;
	private PopupWindow FareSummaryView;
	View fareSummaryview;
	RatingBar rtnRateYourPassenger;
	EditText edtCommentsFareSum;

	/**
	 * Countdown length in milliseconds (31 s), ticking every interval of 1000 ms; used to build
	 * MyCountDownTimer.
	 */
	private final long startTime = 31000;
	private final long interval = 1000;
	Double distance = 0.0;
	/**
	 * True while a booking request is ringing and unanswered. The tone loop repeats only while it
	 * is true, and the timer's finish auto-declines only while it is still true.
	 */
	boolean countBeepSound = false;
	/**
	 * statusOfGPS is re-read in each onResume to warn when the GPS provider is off.
	 */
	boolean statusOfGPS, updateDistance = true;
	LocationManager locManager;
	/**
	 * bestProvider is the fallback source for last-known positions in getMyCurrentLocations and
	 * driverDriversLatiLongListLocation.
	 */
	Criteria criteria;
	String bestProvider;
	MarkerMoving markerMoving;
	LatLng newPosition;
	String zoomPickupAddress = "";
	String zoomDropoffAddress = "";
	/**
	 * Replaced wholesale by each getNearByDrivers reply, then drawn by showDriversMarkerOnMap.
	 */
	ArrayList<NearByDriversList> nearByDriversListarray = new ArrayList<NearByDriversList>();
	/**
	 * In-memory copy of the booking id; the XML requests read the id from dPrefrnce instead, so
	 * both are written together.
	 */
	int bookingId;
	/**
	 * Uses the same action the receiver filters on in onResume, so replayed launch extras reach
	 * ReceivefromService.
	 */
	Intent broadcastIntent;
	/**
	 * Drawable ids for pins. currentCar and otherCars stay 0 until setCurrentOtherCarImages runs,
	 * and onResume and getMyCurrentLocations check that zero.
	 */
	int currentCar = 0;
	int otherCars = 0;
	int currentBlackCar = 0;
	int otherBlackCars = 0;
	int currentSUVCar = 0;
	int otherSUVCars = 0;
	int currentLUXURYCar = 0;
	int otherLUXURYCars = 0;
	/**
	 * Launch-intent extras saved in onResume and re-broadcast later to the receiver.
	 */
	Bundle extrasFromBroadcast;

	// Handles push data forwarded by the location service (new booking, rider
	// cancel, force logout, location refresh).
	public BroadcastReceiver ReceivefromService = new BroadcastReceiver() {

		// Branch order matters: each test is a substring match on the string form of extraData, so
		// "forcelogout" wins over "bookingId", which wins over "cancel". The updateDriverLoc check
		// runs independently after any non-logout branch.
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle extras = intent.getExtras();
				// The string test finds the word anywhere in the payload, not only as a JSON key.
				if (extras.containsKey("extraData")
						&& extras.get("extraData").toString()
								.contains("forcelogout")) {
					logoutDriver();
					// Silences a pending request: stops the timer and tone and clears the flag so
					// the tone loop exits.
					if (countBeepSound) {
						countDownTimer.cancel();
						player.stop();
						countBeepSound = false;
					}
				} else {
					if (extras.containsKey("extraData")
							&& extras.get("extraData").toString()
									.contains("bookingId")) {
						// Only this branch parses the payload as JSON; a missing bookingId throws
						// and is caught below.
						JSONObject json = new JSONObject(extras.get(
								"extraData").toString());
						bookingId = json.getInt("bookingId");
						// Stored in preferences because accept, cancel and validity requests read
						// the id from there.
						dPrefrnce.setBookingId(json.getInt("bookingId"));
						// Must be set before playAlertTone, because the tone thread loops only
						// while this flag is true.
						countBeepSound = true;
						llCountDownTimerLayout.setVisibility(View.VISIBLE);
						rlDriverDetails.setVisibility(View.GONE);
						rlRiderpickupDialogbox.setVisibility(View.VISIBLE);
						llriderDropoffLocationLayout.setVisibility(View.GONE);
						llRiderPickupLocationLayout.setVisibility(View.GONE);
						countDownTimer.start();
						playAlertTone(getApplicationContext());
						// The reply carries a BookingRequestDetail key, which onResponse passes to
						// fillRiderDialogueBox to fill the rider card.
						String DriverDetailsXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
								+ "<BookingRequestDetail>"
								+ "<driverId><![CDATA["
								+ dPrefrnce.getDriverId()
								+ "]]></driverId>"
								+ "</BookingRequestDetail>";
						new SendXmlAsync(
								"https://service.example/driverWebservice/BookingRequestDetail",
								DriverDetailsXML, MapView.this, MapView.this,
								false).execute();
					} else if (extras.containsKey("extraData")
							&& extras.get("extraData").toString()
									.contains("cancel")) {
						// Stops the ringing only if the request was still unanswered; an already
						// accepted booking has no active tone.
						if (countBeepSound) {
							countDownTimer.cancel();
							player.stop();
						}
						// Clears every marker, including the rider pin and the driver's own car.
						mMap.clear();
						btnDutyStatusChange.setVisibility(View.VISIBLE);
						btnCancelTrip.setVisibility(View.GONE);
						countBeepSound = false;
						// Dropped so a later request's tone thread assigns a fresh player.
						player = null;
						llCountDownTimerLayout.setVisibility(View.GONE);
						rlDriverDetails.setVisibility(View.VISIBLE);
						rlRiderpickupDialogbox.setVisibility(View.GONE);
						// Both copies of the booking id are reset so later requests no longer
						// reference the cancelled booking.
						bookingId = 0;
						dPrefrnce.setBookingId(0);
						UtilityClass.showDialog(MapView.this, "Alert",
								"Rider cancelled the Trip.");
					}
					// A location refresh recenters the camera and requests the nearby-driver list
					// again.
					if (extras.containsKey("updateDriverLoc")
							&& extras.getBoolean("updateDriverLoc")) {
						getMyCurrentLocations();
						driverDriversLatiLongListLocation();
					}
				}
			} catch (Exception e) {
				Log.i("", e.getMessage());
			}
		}
	};

	/**
	 * Downloads the driver's profile picture off the UI thread and sets it as the profile view's
	 * background.
	 */
	private class LoadImage extends AsyncTask<String, String, Bitmap> {
		Bitmap bitmap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... args) {
			try {
				// Point image links from the development server to the live
				// server.
				args[0] = args[0].replace(
						"http://192.168.0.102/TR/Ver-1/",
						"http://service.example/");
				// Any download or decode failure is printed and leaves bitmap null, so
				// onPostExecute skips the update.
				bitmap = BitmapFactory.decodeStream((InputStream) new URL(
						args[0]).getContent());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap image) {
			if (image != null) {
				imgDriverProfile.setBackgroundDrawable(new BitmapDrawable(
						getResources(), image));
			}
		}
	}

	/**
	 * Order matters: dPrefrnce must exist before initializeViews, because that method reads the
	 * taxi type through setCurrentOtherCarImages.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_map_view);
			mMap = ((MapFragment) getFragmentManager()
					.findFragmentById(R.id.mapHome)).getMap();
			dPrefrnce = new ToroDriverSharedPreferences(this);
			markerMoving = new MarkerMoving();

			// Seeded from the shared singleton's last known coordinates.
			newPosition = new LatLng(UtilsSingleton.getInstance()
					.getCurrent_lat(), UtilsSingleton.getInstance()
					.getCurrent_longi());

			initializeViews();
			btnDutyStatusChange = (Button) findViewById(R.id.btnDutyStatusMapView);
			btnDutyStatusChange.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDialogForOffline("Alert", "Do you want to go offline.?");
				}
			});
			// Held so the offline dialog, the cancel reply and onResume can stop or start
			// LocationService with the same intent.
			intentService = new Intent(getApplicationContext(),
					LocationService.class);

			broadcastIntent = new Intent("android.intent.action.SmsReceiver");

		} catch (Exception e) {
			Log.e("", e.getMessage());
		}
		// The profile image is fetched only when a URL longer than one character is stored.
		if (dPrefrnce.getImageUrl().length() > 1) {
			new LoadImage().execute(dPrefrnce.getImageUrl());
		}
		// The built-in my-location button is turned off; imgMyLocation recenters the camera
		// instead.
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		mMap.getUiSettings().setScrollGesturesEnabled(true);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.setOnCameraChangeListener(this);
		fillDetails();
		rlDriverDetails.setVisibility(View.VISIBLE);
		rlRiderpickupDialogbox.setVisibility(View.GONE);

		locManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// GPS updates at a minimum interval of 100000 ms (100 s) with no minimum distance,
		// delivered to this activity; onDestroy removes them.
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100000,
				0, this);
		// Creating an empty criteria object
		criteria = new Criteria();
		// Getting the name of the provider that meets the criteria
		bestProvider = locManager.getBestProvider(criteria, true);

	}

	/**
	 * Binds the trip panels, creates the countdown timer and sets the pin drawables for this
	 * driver's car type.
	 */
	public void initializeViews() {
		btnCancelTrip = (Button) findViewById(R.id.btnCancelTrip);
		btnDontChargeClient = (Button) findViewById(R.id.btnDontChargeClient);
		btnClientNoShow = (Button) findViewById(R.id.btnClientNoShow);
		btnClientRequestedCancel = (Button) findViewById(R.id.btnClientRequestedCancel);
		btnWrongAddressShown = (Button) findViewById(R.id.btnWrongAddressShown);
		btnOthers = (Button) findViewById(R.id.btnOthers);
		rlDriverDetails = (RelativeLayout) findViewById(R.id.rlDriverDetails);
		rlRiderpickupDialogbox = (RelativeLayout) findViewById(R.id.rlRiderpickupDialogbox);
		rlRideCancelWindowBox = (RelativeLayout) findViewById(R.id.rlRideCancelWindowBox);
		rlRiderPhoneNumberLayout = (RelativeLayout) findViewById(R.id.rlRiderPhoneNumberLayout);
		rlRiderEstimationTimeLayout = (RelativeLayout) findViewById(R.id.rlRiderEstimationTimeLayout);
		imgMapPinInfo = (ImageView) findViewById(R.id.imgMapPinInfo);
		llRiderPickupLocationLayout = (LinearLayout) findViewById(R.id.llRiderPickupLocationLayout);
		llriderDropoffLocationLayout = (LinearLayout) findViewById(R.id.llriderDropoffLocationLayout);
		llFullAddressZoomLocation = (LinearLayout) findViewById(R.id.llFullAddressZoomLocation);
		llFullAddressZoomLocation.setVisibility(View.GONE);
		countDownTimer = new MyCountDownTimer(startTime, interval);
		imgBtnArrivingNow = (ImageButton) findViewById(R.id.imgBtnArrivingNow);
		imgBtnStartTrip = (ImageButton) findViewById(R.id.imgBtnStartTrip);
		imgBtnEndTrip = (ImageButton) findViewById(R.id.imgBtnEndTrip);
		txtRiderFullName = (TextView) findViewById(R.id.txtRiderFullName);
		txtDriverExpectedTime = (TextView) findViewById(R.id.txtDriverExpectedTime);
		txtRiderRating = (TextView) findViewById(R.id.txtRiderRating);
		txtPickupAddress = (TextView) findViewById(R.id.txtPickupAddress);
		txtPickupAddressCity = (TextView) findViewById(R.id.txtPickupAddressCity);
		txtRiderDropoffAddress = (TextView) findViewById(R.id.txtRiderDropoffAddress);
		txtRiderDropoffAddressCity = (TextView) findViewById(R.id.txtRiderDropoffAddressCity);
		txtRiderLastName = (TextView) findViewById(R.id.txtkeepname);
		txtRiderPhoneNum = (TextView) findViewById(R.id.txtRiderPhoneNum);
		txtRiderFullAddressZoomTitle = (TextView) findViewById(R.id.txtRiderFullAddressZoomTitle);
		txtRiderFullAddressZoom = (TextView) findViewById(R.id.txtRiderFullAddressZoom);
		// The map-pin info icon opens the WayBill screen.
		imgMapPinInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getWaybill();
			}
		});

		// Fixed drawables for other drivers' pins by type; showDriversMarkerOnMap picks among
		// these three.
		currentBlackCar = R.drawable.map_pin_black_car_red;
		otherBlackCars = R.drawable.map_pin_black_car;
		currentSUVCar = R.drawable.map_pin_suv_red;
		otherSUVCars = R.drawable.map_pin_suv;
		currentLUXURYCar = R.drawable.map_pin_luxury_car_red;
		otherLUXURYCars = R.drawable.map_pin_luxury_car;
		setCurrentOtherCarImages();
	}

	protected void getWaybill() {
		startActivity(new Intent(MapView.this, WayBill.class));
	}

	/**
	 * Dispatches clicks from the trip panel by view id.
	 */
	public void onClickView(View view) {
		switch (view.getId()) {

		case R.id.btnCancelTrip:
			// Once a trip has started (stored trip status true), cancelling is refused and the
			// reason panel is hidden.
			if (dPrefrnce.getTripStatus()) {
				UtilityClass.showDialog(MapView.this, "Alert",
						"you can not cancel trip now");
				rlRideCancelWindowBox.setVisibility(View.GONE);
			} else {
				showDialogForCancelBooking("Alert",
						"Are you sure want to cancel the trip");
			}

			break;
		case R.id.imgBtnFullAddressZoomCancel:
			llFullAddressZoomLocation.setVisibility(View.GONE);
			break;
		case R.id.imgRiderDropoffMagnify:
			// The zoom panel opens only when the stored address has more than one character after
			// trimming.
			if (zoomDropoffAddress.trim().length() > 1) {
				fullAddressZoomLocation("drop off address", zoomDropoffAddress);
			}

			break;
		case R.id.imgRiderPickupMagnify:
			if (zoomPickupAddress.trim().length() > 1) {
				fullAddressZoomLocation("Pickup address", zoomPickupAddress);
			}

			break;
		// Switches the card to the rider's phone and drop-off view, then reports arrival; an
		// "arrived" reply of "1" hides this button and shows Start Trip.
		case R.id.imgBtnArrivingNow:
			rlRiderPhoneNumberLayout.setVisibility(View.VISIBLE);
			rlRiderEstimationTimeLayout.setVisibility(View.GONE);
			imgBtnEndTrip.setVisibility(View.GONE);
			llriderDropoffLocationLayout.setVisibility(View.VISIBLE);
			llRiderPickupLocationLayout.setVisibility(View.GONE);
			String DriverArrivingDetailsXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
					+ "<arrived>"
					+ "<driverId><![CDATA["
					+ dPrefrnce.getDriverId()
					+ "]]></driverId>"
					+ "<bookingId><![CDATA["
					+ dPrefrnce.getBookingId() + "]]></bookingId>" + "</arrived>";
			new SendXmlAsync("https://service.example/driverWebservice/arrived",
					DriverArrivingDetailsXML, this, this, false)
					.execute();

			break;

		case R.id.imgBtnStartTrip:
			showDialogForStartTrip("Start Trip",
					"Are you sure you want to start trip.");
			break;

		case R.id.imgBtnEndTrip:
			showDialogForEndTrip("End Trip",
					"Are you sure you want to end trip.");
			break;

		// Each reason button records its label, then CancelacceptedBookingReq sends it with
		// afterAccepting set to 1.
		case R.id.btnDontChargeClient:
			cancellationType = "Do not charge client";
			CancelacceptedBookingReq();
			break;

		case R.id.btnClientNoShow:
			cancellationType = "Client no-show";
			CancelacceptedBookingReq();
			break;

		case R.id.btnClientRequestedCancel:
			cancellationType = "Client requested cancel";
			CancelacceptedBookingReq();
			break;

		case R.id.btnWrongAddressShown:
			cancellationType = "Wrong address shown";
			CancelacceptedBookingReq();
			break;

		case R.id.btnOthers:
			cancellationType = "Other";
			CancelacceptedBookingReq();
			break;

		default:
			break;
		}
	}

	/**
	 * Shows the full text of one address in the overlay that imgBtnFullAddressZoomCancel hides.
	 */
	private void fullAddressZoomLocation(String title, String Address
			) {
		txtRiderFullAddressZoomTitle.setText(title);
		txtRiderFullAddressZoom.setText(Address);
		llFullAddressZoomLocation.setVisibility(View.VISIBLE);

	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {

	}

	@Override
	public void onConnected(Bundle arg0) {

	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onCameraChange(CameraPosition position) {

	}

	@Override
	public void onLowMemory() {
		System.gc();
	}

	/**
	 * Runs on every onResume. It enables the map's location layer, wires the recenter button,
	 * requests nearby drivers, and schedules a recenter 1500 ms later on the main thread.
	 */
	public void setMapProperties() {
		mMap.setMyLocationEnabled(true);
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		imgMyLocation = (ImageView) findViewById(R.id.imgMapPinDirection);
		imgMyLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getMyCurrentLocations();
			}
		});

		driverDriversLatiLongListLocation();

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				getMyCurrentLocations();

			}
		}, 1500);

	}

	/**
	 * Prefers the map layer's own fix and falls back to the provider's last known location; when
	 * both are null, the method does nothing.
	 */
	public void getMyCurrentLocations() {
		Location myLoc = mMap.getMyLocation();

		if (myLoc == null) {
			myLoc = locManager.getLastKnownLocation(bestProvider);
		}
		if (myLoc != null) {
			LatLng pos = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());

			CameraPosition.Builder b = new CameraPosition.Builder();
			// Fixed street-level zoom of 17 centred on the driver.
			b.zoom(17);
			b.target(pos);
			try {
				// The own-car marker is drawn only once a pin drawable has been chosen (non-zero
				// id); the old marker is removed first so only one remains.
				if (currentCar > 0) {
					if (currentDriverLocationMarker != null)
						currentDriverLocationMarker.remove();
					currentDriverLocationMarker = mMap
							.addMarker(new MarkerOptions()
									.position(
											new LatLng(myLoc.getLatitude(),
													myLoc.getLongitude()))
									.icon(BitmapDescriptorFactory
											.fromResource(currentCar)));
				}

				// Re-derives the pin ids from the stored taxi type, so a type change applies from
				// the next call.
				setCurrentOtherCarImages();
			} catch (Exception e) {
				Log.e("MAR", e.getMessage());
			}

			// The camera animates even if adding the marker threw, because the catch sits inside
			// this block.
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(b.build()));
		}
	}

	@Override
	public void displayGPSSettingsDialog() {
	}

	/**
	 * Confirmation for going off duty. Yes stops the location service and sends
	 * driverStatusOffline; a "1" reply sets driver status 0 and restarts at DutyStatus.
	 */
	private void showDialogForOffline(String title, String message) {

		final Dialog albdialog = new Dialog(MapView.this,
				android.R.style.Theme_Translucent_NoTitleBar);
		albdialog.setContentView(R.layout.alert_dialog_box);
		TextView txt = (TextView) albdialog
				.findViewById(R.id.dialog_title_text);
		TextView txtMessage = (TextView) albdialog
				.findViewById(R.id.dialog_message_text);

		txt.setText(title);
		txtMessage.setText(message);

		Button btnYes = (Button) albdialog.findViewById(R.id.dialog_ok_btn);
		Button btnNo = (Button) albdialog.findViewById(R.id.dialog_cancel_btn);
		btnYes.setVisibility(View.VISIBLE);
		btnYes.setText("Yes");
		btnNo.setText("No");
		btnNo.setVisibility(View.VISIBLE);
		Button btnOk = (Button) albdialog.findViewById(R.id.btnDone);
		btnOk.setVisibility(View.GONE);

		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				albdialog.dismiss();
			}
		});

		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopService(intentService);
				albdialog.dismiss();
				String DriverDetailsXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
						+ "<driverStatus>"
						+ "<driverId><![CDATA["
						+ dPrefrnce.getDriverId()
						+ "]]></driverId>" + "</driverStatus>";
				new SendXmlAsync("https://service.example/driverWebservice/driverStatusOffline",
						DriverDetailsXML, MapView.this, MapView.this, false)
						.execute();
			}
		});

		albdialog.show();
	}

	/**
	 * Yes only reveals the cancel-reason panel; the cancel request itself is sent by one of the
	 * reason buttons in onClickView.
	 */
	private void showDialogForCancelBooking(String title, String message) {

		final Dialog albdialog = new Dialog(MapView.this,
				android.R.style.Theme_Translucent_NoTitleBar);
		albdialog.setContentView(R.layout.alert_dialog_box);
		TextView txt = (TextView) albdialog
				.findViewById(R.id.dialog_title_text);
		TextView txtMessage = (TextView) albdialog
				.findViewById(R.id.dialog_message_text);

		txt.setText(title);
		txtMessage.setText(message);

		Button btnYes = (Button) albdialog.findViewById(R.id.dialog_ok_btn);
		btnYes.setVisibility(View.VISIBLE);
		btnYes.setText("Yes");
		Button btnNo = (Button) albdialog.findViewById(R.id.dialog_cancel_btn);
		btnNo.setText("No");
		btnNo.setVisibility(View.VISIBLE);
		Button btnOk = (Button) albdialog.findViewById(R.id.btnDone);
		btnOk.setVisibility(View.GONE);

		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				albdialog.dismiss();
				rlRideCancelWindowBox.setVisibility(View.GONE);
			}
		});

		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				albdialog.dismiss();
				rlRideCancelWindowBox.setVisibility(View.VISIBLE);
			}
		});

		albdialog.show();
	}

	/**
	 * Confirmation for starting the trip. The stored coordinates are sent as both the current and
	 * the old position.
	 */
	private void showDialogForStartTrip(String title, String message) {

		final Dialog albdialog = new Dialog(MapView.this,
				android.R.style.Theme_Translucent_NoTitleBar);
		albdialog.setContentView(R.layout.alert_dialog_box);
		TextView txt = (TextView) albdialog
				.findViewById(R.id.dialog_title_text);
		TextView txtMessage = (TextView) albdialog
				.findViewById(R.id.dialog_message_text);

		txt.setText(title);
		txtMessage.setText(message);

		Button btnYes = (Button) albdialog.findViewById(R.id.dialog_ok_btn);
		btnYes.setVisibility(View.VISIBLE);
		btnYes.setText("Yes");
		Button btnNo = (Button) albdialog.findViewById(R.id.dialog_cancel_btn);
		btnNo.setText("No");
		btnNo.setVisibility(View.VISIBLE);
		Button btnOk = (Button) albdialog.findViewById(R.id.btnDone);
		btnOk.setVisibility(View.GONE);

		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				albdialog.dismiss();

			}
		});

		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				albdialog.dismiss();
				// Hidden at once; the "startTrip" reply then hides Start Trip, shows End Trip and
				// marks the trip as started.
				imgBtnArrivingNow.setVisibility(View.GONE);
				String DetailsXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
						+ "<startTrip>"
						+ "<driverId><![CDATA["
						+ dPrefrnce.getDriverId()
						+ "]]></driverId>"
						+ "<riderId><![CDATA["
						+ dPrefrnce.getRiderId()
						+ "]]></riderId>"
						+ "<latitude><![CDATA["
						+ dPrefrnce.getLatitude()
						+ "]]></latitude>"
						+ "<longitude><![CDATA["
						+ dPrefrnce.getLongitude()
						+ "]]></longitude>"
						+ "<oldLatitude><![CDATA["
						+ dPrefrnce.getLatitude()
						+ "]]></oldLatitude>"
						+ "<oldLongitude><![CDATA["
						+ dPrefrnce.getLongitude()
						+ "]]></oldLongitude>"
						+ "<bookingId><![CDATA["
						+ dPrefrnce.getBookingId()
						+ "]]></bookingId>" + "</startTrip>";
				new SendXmlAsync("https://service.example/riderservice/startTrip", DetailsXML,
						MapView.this, MapView.this, true).execute();

			}
		});

		albdialog.show();
	}

	/**
	 * Confirmation for ending the trip. The panels return to the idle driver card without waiting
	 * for the reply, and an "endTrip" reply of "1" opens the fare summary.
	 */
	private void showDialogForEndTrip(String title, String message) {

		final Dialog albdialog = new Dialog(MapView.this,
				android.R.style.Theme_Translucent_NoTitleBar);
		albdialog.setContentView(R.layout.alert_dialog_box);
		TextView txt = (TextView) albdialog
				.findViewById(R.id.dialog_title_text);
		TextView txtMessage = (TextView) albdialog
				.findViewById(R.id.dialog_message_text);
		txt.setText(title);
		txtMessage.setText(message);

		Button btnYes = (Button) albdialog.findViewById(R.id.dialog_ok_btn);
		btnYes.setVisibility(View.VISIBLE);
		btnYes.setText("Yes");
		Button btnNo = (Button) albdialog.findViewById(R.id.dialog_cancel_btn);
		btnNo.setText("No");
		btnNo.setVisibility(View.VISIBLE);
		Button btnOk = (Button) albdialog.findViewById(R.id.btnDone);
		btnOk.setVisibility(View.GONE);

		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				albdialog.dismiss();

			}
		});
		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				albdialog.dismiss();
				String EndtripDetailsXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
						+ "<endTrip>"
						+ "<driverId><![CDATA["
						+ dPrefrnce.getDriverId()
						+ "]]></driverId>"
						+ "<riderId><![CDATA["
						+ dPrefrnce.getRiderId()
						+ "]]></riderId>"
						+ "<bookingId><![CDATA["
						+ dPrefrnce.getBookingId()
						+ "]]></bookingId>" + "</endTrip>";
				new SendXmlAsync("https://service.example/driverWebservice/endTripV5", EndtripDetailsXML,
						MapView.this, MapView.this, true).execute();
				rlDriverDetails.setVisibility(View.VISIBLE);
				rlRiderpickupDialogbox.setVisibility(View.GONE);
				btnDutyStatusChange.setVisibility(View.VISIBLE);
				btnCancelTrip.setVisibility(View.GONE);
			}
		});

		albdialog.show();

	}

	/**
	 * Reason label set by a reason button just before CancelacceptedBookingReq builds its XML.
	 */
	String cancellationType;

	/**
	 * Single handler for every reply started from this activity. The first matching key in the
	 * chain decides the branch, so a reply carrying several keys is handled by the earliest one; a
	 * reply with only "message" ends in the final toast. Any parse error is swallowed.
	 */
	@Override
	public void onResponse(String respose) {

		try {
			final JSONObject mJsonObject = new JSONObject(respose);

			if (mJsonObject.has("driverStatusOffline")
					&& (mJsonObject.getString("driverStatusOffline"))
							.equalsIgnoreCase("1")) {
				System.gc();
				dPrefrnce.setdriverStatus(0);
				// finish runs before the new task starts; NEW_TASK with CLEAR_TASK removes the
				// rest of the back stack.
				finish();
				startActivity(new Intent(MapView.this, DutyStatus.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK));
			}
			/**
			 * Booking from the launch intent is still valid: hand its extras
			 * to the receiver.
			 * */
			else if (mJsonObject.has("checkBookingValidity")) {
				// A "1" means the booking from the launch intent still stands; its extras are
				// re-sent to the receiver after 4000 ms. A negative value shows the server
				// message, and 0 does nothing.
				if ((mJsonObject.getString("checkBookingValidity"))
						.equalsIgnoreCase("1")) {

					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							broadcastIntent.putExtras(extrasFromBroadcast);
							// Sent with the same permission the receiver was registered with in
							// onResume.
							sendBroadcast(broadcastIntent,
									Manifest.permission.C2D_MESSAGE);

						}
					}, 4000);

				} else {
					if (Integer.parseInt(mJsonObject
							.getString("checkBookingValidity")) < 0) {
						Toast.makeText(MapView.this,
								mJsonObject.getString("message"),
								Toast.LENGTH_SHORT).show();

					}

				}

			} else if (mJsonObject.has("checkTrip")) {
				// A positive checkTrip is the active booking id. Ids are restored, details are
				// re-requested, and bookingStatus rebuilds the screen: 1 shows pickup and Arriving
				// Now, 2 shows Start Trip, 3 marks the trip started and shows End Trip, and 4
				// resends endTrip so the fare summary can appear.
				if (mJsonObject.getInt("checkTrip") > 0) {
					dPrefrnce.setBookingId(mJsonObject.getInt("checkTrip"));
					dPrefrnce.setRiderId(mJsonObject.getInt("riderId"));
					bookingId = mJsonObject.getInt("checkTrip");
					String DriverDetailsXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
							+ "<BookingRequestDetail>"
							+ "<driverId><![CDATA["
							+ dPrefrnce.getDriverId()
							+ "]]></driverId>"
							+ "<bookingId><![CDATA["
							+ bookingId
							+ "]]></bookingId>"
							+ "</BookingRequestDetail>";
					new SendXmlAsync(
							"https://service.example/driverWebservice/BookingRequestDetailNew",
							DriverDetailsXML, MapView.this, MapView.this,
							false).execute();

					if ((mJsonObject.getString("bookingStatus"))
							.equalsIgnoreCase("1")) {
						btnDutyStatusChange.setVisibility(View.GONE);
						btnCancelTrip.setVisibility(View.VISIBLE);
						rlDriverDetails.setVisibility(View.GONE);
						rlRiderpickupDialogbox.setVisibility(View.VISIBLE);
						llRiderPickupLocationLayout.setVisibility(View.VISIBLE);
						llriderDropoffLocationLayout.setVisibility(View.GONE);
						rlRiderPhoneNumberLayout.setVisibility(View.VISIBLE);
						rlRiderEstimationTimeLayout.setVisibility(View.GONE);
						imgBtnArrivingNow.setVisibility(View.VISIBLE);

					} else if ((mJsonObject.getString("bookingStatus"))
							.equalsIgnoreCase("2")) {
						btnDutyStatusChange.setVisibility(View.GONE);
						btnCancelTrip.setVisibility(View.VISIBLE);
						rlDriverDetails.setVisibility(View.GONE);
						rlRiderpickupDialogbox.setVisibility(View.VISIBLE);
						llriderDropoffLocationLayout.setVisibility(View.VISIBLE);
						llRiderPickupLocationLayout.setVisibility(View.GONE);
						rlRiderEstimationTimeLayout.setVisibility(View.GONE);
						rlRiderPhoneNumberLayout.setVisibility(View.VISIBLE);
						imgBtnStartTrip.setVisibility(View.VISIBLE);

					} else if ((mJsonObject.getString("bookingStatus"))
							.equalsIgnoreCase("3")) {
						dPrefrnce.setTripStatus(true);
						btnDutyStatusChange.setVisibility(View.GONE);
						btnCancelTrip.setVisibility(View.VISIBLE);
						rlDriverDetails.setVisibility(View.GONE);
						rlRiderpickupDialogbox.setVisibility(View.VISIBLE);
						llriderDropoffLocationLayout.setVisibility(View.VISIBLE);
						llRiderPickupLocationLayout.setVisibility(View.GONE);
						rlRiderEstimationTimeLayout.setVisibility(View.GONE);
						imgBtnEndTrip.setVisibility(View.VISIBLE);
						// Map pins are cleared once a trip has started; the pickup pin is no
						// longer needed.
						mMap.clear();

					} else if ((mJsonObject.getString("bookingStatus"))
							.equalsIgnoreCase("4")) {
						dPrefrnce.setTripStatus(false);
						String EndtripDetailsXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
								+ "<endTrip>"
								+ "<driverId><![CDATA["
								+ dPrefrnce.getDriverId()
								+ "]]></driverId>"
								+ "<riderId><![CDATA["
								+ dPrefrnce.getRiderId()
								+ "]]></riderId>"
								+ "<bookingId><![CDATA["
								+ dPrefrnce.getBookingId()
								+ "]]></bookingId>" + "</endTrip>";
						new SendXmlAsync("https://service.example/driverWebservice/endTripV5",
								EndtripDetailsXML, MapView.this, MapView.this,
								true).execute();
					} else if ((mJsonObject.getString("bookingStatus"))
							.equalsIgnoreCase("-1")) {

					}

				} else if (mJsonObject.getInt("checkTrip") < 0) {
					dPrefrnce.setBookingId(0);
					dPrefrnce.setRiderId(0);
					dPrefrnce.setTripStatus(false);
					bookingId = 0;
				} else {
					dPrefrnce.setBookingId(0);
					dPrefrnce.setRiderId(0);
					dPrefrnce.setTripStatus(false);
					bookingId = 0;
				}
			} else if (mJsonObject.has("acceptBooking")
					&& (mJsonObject.getString("acceptBooking"))
							.equalsIgnoreCase("1")) {
				// A confirmed accept shows the Arriving Now step.
				imgBtnArrivingNow.setVisibility(View.VISIBLE);
			}

			else if (mJsonObject.has("latLongUpdate")
					&& (mJsonObject.getString("latLongUpdate"))
							.equalsIgnoreCase("1")) {

			} else if (mJsonObject.has("arrived")
					&& (mJsonObject.getString("arrived"))
							.equalsIgnoreCase("1")) {
				imgBtnArrivingNow.setVisibility(View.GONE);
				imgBtnStartTrip.setVisibility(View.VISIBLE);
			} else if (mJsonObject.has("riderRating")
					&& (mJsonObject.getString("riderRating"))
							.equalsIgnoreCase("1")) {

				// Reset the stored trip state.
				dPrefrnce.setBookingId(0);
				dPrefrnce.setRiderId(0);
				dPrefrnce.setTripStatus(false);
				dPrefrnce.setdriverStatus(0);
				bookingId = 0;
				mMap.clear();
				finish();
				startActivity(new Intent(MapView.this, DutyStatus.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK));

			} else if (mJsonObject.has("cancelBooking")
					&& (mJsonObject.getString("cancelBooking"))
							.equalsIgnoreCase("1")) {

				// A confirmed cancel sends driverLogout and stops the location service; the logout
				// reply then clears preferences and opens the launch screen.
				logoutDriver();
				stopService(intentService);
			}

			else if (mJsonObject.has("forceLogout")
					&& (mJsonObject.getString("forceLogout"))
							.equalsIgnoreCase("1")) {

				// The dialog's only button calls logoutDriver.
				showDialogForForceLogout("Alert",
						"You have been deactivated due to multiple cancelations. Please contact Acme Cabs.");
			}

			else if (mJsonObject.has("driverLogout")
					&& (mJsonObject.getString("driverLogout"))
							.equalsIgnoreCase("1")
					&& mJsonObject.has("message")) {

				// Logout wipes all stored preferences before the launch screen is opened as a
				// fresh task.
				dPrefrnce.clearPrefRence();
				System.gc();
				startActivity(new Intent(MapView.this, LaunchScreen.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK));
			} else if (mJsonObject.has("BookingRequestDetail")
					&& mJsonObject.getString("BookingRequestDetail").length() > 4) {

				fillRiderDialogueBox(mJsonObject);

			} else if (mJsonObject.has("startTrip")
					&& (mJsonObject.getString("startTrip"))
							.equalsIgnoreCase("1")) {

				mMap.clear();

				llRiderPickupLocationLayout.setVisibility(View.GONE);
				imgBtnStartTrip.setVisibility(View.GONE);
				imgBtnEndTrip.setVisibility(View.VISIBLE);
				dPrefrnce.setTripStatus(true);

			} else if (mJsonObject.has("endTrip")
					&& (mJsonObject.getString("endTrip"))
							.equalsIgnoreCase("1")) {

				dPrefrnce.setTripStatus(false);
				// Both completedDate and tripAmount must be present, or the exception is swallowed
				// and no summary shows.
				fareSummaryReport(mJsonObject.getString("completedDate"),
						mJsonObject.getString("tripAmount"));

			} else if (mJsonObject.has("getNearByDrivers")) {
				// "-4" carries an error message. Otherwise the value is parsed with Gson as an
				// array of NearByDriversList and replaces the whole list.
				if (mJsonObject.getString("getNearByDrivers")
						.equalsIgnoreCase("-4")) {
					UtilityClass.showDialog(this, "Alert",
							mJsonObject.getString("message"));
				} else {
					Gson gson = new Gson();
					nearByDriversListarray = new ArrayList<NearByDriversList>(
							Arrays.asList(gson.fromJson(
									mJsonObject.getString("getNearByDrivers"),
									NearByDriversList[].class)));

					showDriversMarkerOnMap();
				}
			} else if (mJsonObject.has("message")) {
				Toast.makeText(MapView.this, mJsonObject.getString("message"),
						Toast.LENGTH_SHORT).show();

			}
		} catch (Exception e1) {
		}
	}

	/**
	 * Redraws every nearby driver. An empty list leaves the map untouched; otherwise the map is
	 * cleared, which also removes the rider pin. A non-numeric id or type throws out of the loop
	 * and is swallowed by onResponse.
	 */
	private void showDriversMarkerOnMap() {
		if (nearByDriversListarray.size() > 0) {
			mMap.clear();
			for (NearByDriversList driverDetail : nearByDriversListarray) {

				// The entry matching this driver's own id redraws the own-car marker through
				// getMyCurrentLocations instead of adding a pin.
				if (Integer.parseInt(dPrefrnce.getDriverId()) != driverDetail.id){
					// Pin choice depends on both the other driver's type and this driver's type.
					// For example, with own type 2 and other type 4, neither test matches, so the
					// black-car pin is used.
					if (Integer.parseInt(driverDetail.taxiType) == 4 && Integer.parseInt(dPrefrnce.getTaxiType()) == 4) {
						
						mMap.addMarker(new MarkerOptions().position(
								new LatLng(driverDetail.driverLat, driverDetail.driverLong)).icon(
								BitmapDescriptorFactory
										.fromResource(otherLUXURYCars)));
					} else if (Integer.parseInt(driverDetail.taxiType) == 2 && (Integer.parseInt(dPrefrnce.getTaxiType()) == 2||Integer.parseInt(dPrefrnce.getTaxiType()) == 4)){
						
						mMap.addMarker(new MarkerOptions().position(
								new LatLng(driverDetail.driverLat, driverDetail.driverLong)).icon(
								BitmapDescriptorFactory
										.fromResource(otherSUVCars)));
					}else{
						
						mMap.addMarker(new MarkerOptions().position(
								new LatLng(driverDetail.driverLat,
										driverDetail.driverLong)).icon(
								BitmapDescriptorFactory
										.fromResource(otherBlackCars)));
					}
				}else{
					getMyCurrentLocations();
				}
				
			}
		}
		System.gc();
	}

	/**
	 * Maps the stored taxi type to own and other pin drawables: 2 is SUV, 4 is luxury, and
	 * anything else is black car. The stored type must parse as an int, or parseInt throws.
	 */
	public void setCurrentOtherCarImages() {

		switch (Integer.parseInt(dPrefrnce.getTaxiType())) {

		case 2:
			currentCar = R.drawable.map_pin_suv_red;
			otherCars = R.drawable.map_pin_suv;
			break;
		case 4:
			currentCar = R.drawable.map_pin_luxury_car_red;
			otherCars = R.drawable.map_pin_luxury_car;
			break;
		default:
			currentCar = R.drawable.map_pin_black_car_red;
			otherCars = R.drawable.map_pin_black_car;
			break;

		}

	}

	/**
	 * Informational dialog: Yes and No are hidden, and only the Done button remains.
	 */
	public void showDialogForForceLogout(String title, String message) {

		final Dialog albdialog = new Dialog(MapView.this,
				android.R.style.Theme_Translucent_NoTitleBar);
		albdialog.setContentView(R.layout.alert_dialog_box);
		TextView txt = (TextView) albdialog
				.findViewById(R.id.dialog_title_text);
		TextView txtMessage = (TextView) albdialog
				.findViewById(R.id.dialog_message_text);
		Button btnYes = (Button) albdialog.findViewById(R.id.dialog_ok_btn);
		Button btnNo = (Button) albdialog.findViewById(R.id.dialog_cancel_btn);
		btnYes.setVisibility(View.GONE);
		btnNo.setVisibility(View.GONE);
		Button btnOk = (Button) albdialog.findViewById(R.id.btnDone);

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				albdialog.dismiss();

				logoutDriver();

			}
		});
		txt.setText(title);
		txtMessage.setText(message);

		albdialog.show();

	}

	/**
	 * The reply's "driverLogout" key is handled in onResponse, which clears preferences and opens
	 * the launch screen.
	 */
	private void logoutDriver() {
		String DriverDetailsXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<driverLogout>" + "<driverId><![CDATA["
				+ dPrefrnce.getDriverId() + "]]></driverId>" + "</driverLogout>";
		new SendXmlAsync("https://service.example/driverWebservice/driverLogout", DriverDetailsXML,
				MapView.this, MapView.this, false).execute();
	}

	/**
	 * Fills the idle driver card from preferences and makes a tap on the countdown panel accept
	 * the pending booking.
	 */
	public void fillDetails() {
		imgDriverProfile = (ImageView) findViewById(R.id.imgDriverPro);
		imgSelctCarView = (ImageView) findViewById(R.id.imgSelctCarView);
		txtDriverFullName = (TextView) findViewById(R.id.txtDriverFullName);
		txtDriverPhoneNum = (TextView) findViewById(R.id.txtDriverPhoneNum);
		txtDriverRating = (TextView) findViewById(R.id.txtDriverRatin);
		txtCarNam = (TextView) findViewById(R.id.txtCarNam);
		txtCarNumb = (TextView) findViewById(R.id.txtCarNumb);
		llCountDownTimerLayout = (LinearLayout) findViewById(R.id.llCountDownTimerLayout);
		txtCountDownTimer = (TextView) findViewById(R.id.txtCountDownTimer);
		llCountDownTimerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				llCountDownTimerLayout.setVisibility(View.GONE);
				acceptBookingReq();
			}
		});

		// Types 3 and 4 share the black-car icon, 2 uses the SUV icon, and a blank type shows no
		// icon.
		if (dPrefrnce.getTaxiType().equalsIgnoreCase("3")) {
			imgSelctCarView
					.setBackgroundResource(R.drawable.icon_blackcar_grey);
		}
		if (dPrefrnce.getTaxiType().equalsIgnoreCase("2")) {
			imgSelctCarView.setBackgroundResource(R.drawable.icon_suvcar_grey);
		}
		if (dPrefrnce.getTaxiType().equalsIgnoreCase("4")) {
			imgSelctCarView
					.setBackgroundResource(R.drawable.icon_blackcar_grey);
		}
		if (dPrefrnce.getTaxiType().trim().length() == 0) {
			imgSelctCarView.setBackgroundResource(android.R.color.transparent);
		}
		txtDriverFullName.setText(dPrefrnce.getFirstName() + "  "
				+ dPrefrnce.getLastname());
		txtDriverPhoneNum.setText(dPrefrnce.getPhone());
		txtDriverRating.setText(dPrefrnce.getRating());
		txtCarNam.setText(dPrefrnce.getTaxiModel());
		txtCarNumb.setText(dPrefrnce.getTaxiNumber());

	}

	/**
	 * Fills the rider card from the nested BookingRequestDetail string. If that string is not
	 * valid JSON, the method returns without changes; a missing field stops filling at that point
	 * and leaves earlier fields as already set.
	 */
	public void fillRiderDialogueBox(JSONObject mjson) {
		JSONObject mjson1;
		try {
			mjson1 = new JSONObject(mjson.getString("BookingRequestDetail"));

		} catch (Exception e1) {
			return;
		}
		try {
			dPrefrnce.setBookingId(mjson1.getInt("bookingId"));
			dPrefrnce.setRiderId(mjson1.getInt("riderId"));
			txtRiderFullName.setText(mjson1.getString("firstName"));

			// An empty last name hides its view rather than showing a blank.
			if (mjson1.getString("lastName").length() > 0) {
				txtRiderLastName.setText(mjson1.getString("lastName"));
			} else {
				txtRiderLastName.setVisibility(View.GONE);

			}
			txtRiderPhoneNum.setText(mjson1.getString("phone"));
			txtRiderRating.setText(mjson1.getString("rating"));
			txtDriverExpectedTime.setText(mjson1.getString("ETA"));
			txtRiderDropoffAddress.setText(mjson1.getString("shortAddress"));
			// Without a full address, the short address becomes the text the drop-off zoom shows.
			if (mjson1.getString("fullAddress").length() > 0) {
				txtRiderDropoffAddressCity.setText(mjson1
						.getString("fullAddress"));
				zoomDropoffAddress = mjson1.getString("fullAddress");
			} else {
				txtRiderDropoffAddressCity.setVisibility(View.GONE);
				zoomDropoffAddress = mjson1.getString("shortAddress");
			}
			if (mjson1.getString("pickUpShortAddress").length() > 0) {
				txtPickupAddress.setText(mjson1
						.getString("pickUpShortAddress"));
			} else {
				txtPickupAddress.setVisibility(View.GONE);
			}
			llRiderPickupLocationLayout.setVisibility(View.VISIBLE);
			// Once the trip has started, the pickup section stays hidden even though it was just
			// shown.
			if (dPrefrnce.getTripStatus()) {
				llRiderPickupLocationLayout.setVisibility(View.GONE);
			}
			zoomPickupAddress = mjson1.getString("pickUpFullAddress");
			txtPickupAddressCity.setText(mjson1.getString("pickUpFullAddress"));

			txtRiderFullName.setText(mjson1.getString("firstName"));

			// Places the rider's pin at the booking's coordinates on top of whatever the map
			// already shows.
			riderLati = mjson1.getDouble("latitude");
			riderLong = mjson1.getDouble("longitude");
			mMap.addMarker(new MarkerOptions()
					.position(new LatLng(riderLati, riderLong))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.map_pin_user_red)));

		} catch (Exception e) {
		}

	}

	Intent intentService;

	/**
	 * Drives the 30-second accept window shown in txtCountDownTimer.
	 */
	public class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			// The tone is stopped first; the booking is declined only if nobody accepted while it
			// rang.
			player.stop();

			if (countBeepSound) {
				countBeepSound = false;
				cancelBookReqIfNotAccepted();
			}

		}

		@Override
		public void onTick(long timeUntilFinished) {

			// Pads single digits to two places: 9500 ms gives 9 and shows "09", while 15000 ms
			// shows "15".
			if (timeUntilFinished / 1000 > 9) {

				txtCountDownTimer.setText("" + timeUntilFinished / 1000);
			} else {
				txtCountDownTimer.setText("0" + timeUntilFinished / 1000);
			}
		}
	}

	/**
	 * Empty override, so the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			unregisterReceiver(ReceivefromService);
			// Reached only when unregistering succeeds; a not-registered error is logged, and any
			// other IllegalArgumentException is rethrown.
			ToroDriverMainApplication.activityPaused();

		} catch (IllegalArgumentException e) {
			if (e.getMessage().contains("Receiver not registered")) {
				Log.i("TAG",
						"Tried to unregister the reciver when it's not registered");
			} else {

				throw e;
			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the GPS updates requested in onCreate.
		locManager.removeUpdates(this);
	}

	/**
	 * Called when the countdown expires. It returns the screen to the idle card and declines with
	 * afterAccepting 0 and an empty cancellation type.
	 */
	public void cancelBookReqIfNotAccepted() {

		llCountDownTimerLayout.setVisibility(View.GONE);
		btnDutyStatusChange.setVisibility(View.VISIBLE);
		btnCancelTrip.setVisibility(View.GONE);
		rlDriverDetails.setVisibility(View.VISIBLE);
		rlRiderpickupDialogbox.setVisibility(View.GONE);
		imgBtnArrivingNow.setVisibility(View.GONE);
		imgBtnStartTrip.setVisibility(View.GONE);
		imgBtnEndTrip.setVisibility(View.GONE);
		countDownTimer.cancel();
		String DriverDetailsXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<cancelBooking>"
				+ "<driverId><![CDATA["
				+ dPrefrnce.getDriverId()
				+ "]]></driverId>"
				+ "<bookingId><![CDATA["
				+ dPrefrnce.getBookingId()
				+ "]]></bookingId>"
				+ "<afterAccepting><![CDATA[0]]></afterAccepting>"
				+ "<cancellationType><![CDATA[]]></cancellationType>"
				+ "</cancelBooking>";
		new SendXmlAsync("https://service.example/driverWebservice/cancelBooking", DriverDetailsXML, this,
				this, false).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Warns, but does not block, when the GPS provider is off.
		statusOfGPS = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!statusOfGPS) {

			UtilityClass.showDialog(MapView.this, "Alert", "GPS is Not Enabled");
		}
		IntentFilter filterRefresh = new IntentFilter();
		filterRefresh.addAction("android.intent.action.SmsReceiver");
		// Registration needs the same permission that the replay broadcasts are sent with.
		registerReceiver(ReceivefromService, filterRefresh,
				Manifest.permission.C2D_MESSAGE, null);
		// Resyncs the field from preferences, which the receiver or replies may have changed while
		// paused.
		bookingId = dPrefrnce.getBookingId();
		if (!isMyServiceRunning(LocationService.class)) {
			startService(intentService);
		}

		// Asks the server for an active trip so the screen can rebuild its stage after a restart.
		checkTripStatus();
		setMapProperties();
		ToroDriverMainApplication.activityResumed();
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("extraData")
					&& (getIntent().getExtras().get("extraData").toString()
							.contains("bookingId")
							|| getIntent().getExtras().get("extraData")
									.toString().contains("cancel") || getIntent()
							.getExtras().get("extraData").toString()
							.contains("forcelogout"))) {
				extrasFromBroadcast = getIntent().getExtras();
				// Removed from the intent so a later onResume does not replay the same payload.
				getIntent().removeExtra("extraData");
				// A booking payload is checked with the server first and replayed only if
				// checkBookingValidity returns "1"; cancel and logout payloads are replayed
				// directly after 4000 ms.
				if (extrasFromBroadcast.containsKey("extraData")
						&& extrasFromBroadcast.get("extraData").toString()
								.contains("bookingId")) {
					try {
						JSONObject json = new JSONObject(extrasFromBroadcast
								.get("extraData").toString());
						bookingId = json.getInt("bookingId");
						dPrefrnce.setBookingId(json.getInt("bookingId"));
						checkBookingValidity();
					} catch (Exception e) {
					}

				} else {

					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							broadcastIntent.putExtras(extrasFromBroadcast);
							sendBroadcast(broadcastIntent,
									Manifest.permission.C2D_MESSAGE);
						}
					}, 4000);
				}
			}
		}
		// Fallback for when the pin ids were not set during creation.
		if(currentCar==0 || otherCars==0)
			setCurrentOtherCarImages();
	}

	private void checkTripStatus() {
		String CheckTripDetails = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<checkTrip>" + "<driverId><![CDATA["
				+ dPrefrnce.getDriverId() + "]]></driverId>" + "</checkTrip>";
		new SendXmlAsync("https://service.example/driverWebservice/checkTrip", CheckTripDetails, this,
				this, false).execute();
	}

	/**
	 * Called from the countdown panel tap. It silences the request, switches the card to the ETA
	 * view and sends acceptBooking; an "acceptBooking" reply of "1" then shows Arriving Now.
	 */
	public void acceptBookingReq() {
		try {
			player.stop();
			countBeepSound = false;
			countDownTimer.cancel();
			llCountDownTimerLayout.setVisibility(View.GONE);
			btnDutyStatusChange.setVisibility(View.GONE);
			btnCancelTrip.setVisibility(View.VISIBLE);
			imgBtnStartTrip.setVisibility(View.GONE);
			rlRiderPhoneNumberLayout.setVisibility(View.GONE);
			rlRiderEstimationTimeLayout.setVisibility(View.VISIBLE);
			rlDriverDetails.setVisibility(View.GONE);
			rlRiderpickupDialogbox.setVisibility(View.VISIBLE);
			imgBtnEndTrip.setVisibility(View.GONE);
			countBeepSound = false;
			String DriverDetailsXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
					+ "<acceptBooking>"
					+ "<driverId><![CDATA["
					+ dPrefrnce.getDriverId()
					+ "]]></driverId>"
					+ "<bookingId><![CDATA["
					+ dPrefrnce.getBookingId()
					+ "]]></bookingId>"
					+ "</acceptBooking>";
			new SendXmlAsync("https://service.example/driverWebservice/acceptBooking", DriverDetailsXML,
					this, this, false).execute();

		} catch (Exception e) {
			Log.i("TAG", e.getMessage());
		}

	}

	/**
	 * Cancels an accepted booking with the chosen reason, unless the trip has already started.
	 */
	public void CancelacceptedBookingReq() {
		if (dPrefrnce.getTripStatus()) {
			UtilityClass.showDialog(MapView.this, "Alert",
					"you can not cancel trip now");
			rlRideCancelWindowBox.setVisibility(View.GONE);
		} else {
			rlRideCancelWindowBox.setVisibility(View.GONE);
			rlDriverDetails.setVisibility(View.VISIBLE);
			rlRiderpickupDialogbox.setVisibility(View.GONE);
			String DriverDetailsXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
					+ "<cancelBooking>"
					+ "<driverId><![CDATA["
					+ dPrefrnce.getDriverId()
					+ "]]></driverId>"
					+ "<bookingId><![CDATA["
					+ dPrefrnce.getBookingId()
					+ "]]></bookingId>"
					+ "<afterAccepting><![CDATA[1]]></afterAccepting>"
					+ "<cancellationType><![CDATA["

					+ cancellationType + "]]></cancellationType>"
					+ "</cancelBooking>";
			new SendXmlAsync("https://service.example/driverWebservice/cancelBooking", DriverDetailsXML,
					this, this, false).execute();
		}
	}

	/**
	 * The loop checks countBeepSound only between plays. For a 2000 ms tone it replays every 3000
	 * ms, and it stops at most one cycle after the flag clears; the player is released when the
	 * loop ends.
	 */
	public void playAlertTone(final Context context) {

		Thread t = new Thread() {
			public void run() {
				try {
					MediaPlayer tone = MediaPlayer.create(context, R.raw.fare_alert);
					player = tone;
					// Repeat the tone until the request is answered or expires.
					while (countBeepSound) {

						tone.start();
						Thread.sleep(tone.getDuration() + 1000);

					}
					if (tone != null) {
						tone.release();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};

		// Play the tone off the UI thread.
		t.start();
	}

	/**
	 * Shows the end-of-trip summary as a full-screen focusable popup; comments and Submit stay
	 * disabled until the rating is first changed.
	 */
	public void fareSummaryReport(String date, String fare) {
		fareSummaryview = LayoutInflater.from(this).inflate(
				R.layout.activity_fare_summary, null);
		FareSummaryView = new PopupWindow(fareSummaryview,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		FareSummaryView.showAtLocation(fareSummaryview, Gravity.CENTER, 0, 50);
		rtnRateYourPassenger = (RatingBar) fareSummaryview
				.findViewById(R.id.rtnRateYourPassenger);
		txtDateFareSum = (TextView) fareSummaryview
				.findViewById(R.id.txtDateFareSum);
		txtFareFareSum = (TextView) fareSummaryview
				.findViewById(R.id.txtFareFareSum);
		edtCommentsFareSum = (EditText) fareSummaryview
				.findViewById(R.id.edtCommentsFareSum);
		btnSubmitFareSum = (Button) fareSummaryview
				.findViewById(R.id.btnSubmitFareSum);
		txtDateFareSum.setText(date);
		// The fare is shown with a "$" prefix exactly as the server sent it.
		txtFareFareSum.setText("$" + fare);
		rtnRateYourPassenger.setStepSize(1.0f);

		edtCommentsFareSum.setEnabled(false);
		btnSubmitFareSum.setEnabled(false);
		rtnRateYourPassenger
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						edtCommentsFareSum.setEnabled(true);
						btnSubmitFareSum.setEnabled(true);
					}
				});
		btnSubmitFareSum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});

	}

	/**
	 * Sends the rider rating with the trimmed comment and closes the popup at once. A
	 * "riderRating" reply of "1" then resets the trip and returns to DutyStatus.
	 */
	protected void submit() {
		String DetailsXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<riderRating>"
				+ "<bookingId><![CDATA["
				+ dPrefrnce.getBookingId()
				+ "]]></bookingId>"
				+ "<driverId><![CDATA["
				+ dPrefrnce.getDriverId()
				+ "]]></driverId>"
				+ "<riderId><![CDATA["
				+ dPrefrnce.getRiderId()
				+ "]]></riderId>"
				+ "<rating><![CDATA["
				+ rtnRateYourPassenger.getRating()
				+ "]]></rating>"
				+ "<comment><![CDATA["
				// Split any CDATA terminator typed by the driver.
				+ edtCommentsFareSum.getText().toString().trim()
						.replace("]]>", "]]]]><![CDATA[>")
				+ "]]></comment>"
				+ "</riderRating>";
		new SendXmlAsync("https://service.example/driverWebservice/riderRating", DetailsXML, this,
				this, true)
				.execute();
		FareSummaryView.dismiss();
	}

	@Override
	public void locationChanged(double longitude, double latitude) {

	}

	@Override
	public void onLocationChanged(Location location) {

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

	/**
	 * Scans all running services, with no limit, for one whose class name matches.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the query as URL parameters with an empty body. If there is no last known location,
	 * the call throws and no request is sent.
	 */
	public void driverDriversLatiLongListLocation() {
		try{
			new SendXmlAsync("https://service.example/driverWebservice/getNearByDrivers" + "?driverId="
				+ dPrefrnce.getDriverId() + "&latitude="
						+ locManager.getLastKnownLocation(bestProvider).getLatitude() + "&longitude="
						+ locManager.getLastKnownLocation(bestProvider).getLongitude() + "&taxiType="
				+ dPrefrnce.getTaxiType(), "",
				this, this, false).execute();
		}catch (Exception e) {
		}
		
	}

	/**
	 * Its "checkBookingValidity" reply decides in onResponse whether the saved launch payload is
	 * replayed.
	 */
	public void checkBookingValidity() {
		String BookingValidity = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<checkBookingValidity>" + "<driverId><![CDATA["
				+ dPrefrnce.getDriverId() + "]]></driverId>"
				+ "<bookingId><![CDATA[" + dPrefrnce.getBookingId()
				+ "]]></bookingId>" + "</checkBookingValidity>";
		new SendXmlAsync("https://service.example/driverWebservice/checkBookingValidity",
				BookingValidity, this, this, false).execute();

	}
}
