/*
 * Drives booking 101 through MapView under Robolectric: the trip from arrival to rating, a cancel
 * after accepting, a refused cancel and going offline. Each test checks both the screen and the
 * booking data that booking(101) returns. accepted() builds on the inherited requested() and
 * clicks the countdown layout, so the trip tests start from an accepted booking. Because the
 * screen changes only after a reply, each step is followed by waitFor on a view or the booking
 * before anything is asserted. confirm() pairs a button click with pressing OK in the confirmation
 * dialog that the click opens.
 */
package com.weldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RatingBar;

import org.junit.Test;

public class TripTest extends AppTest {

	/** MapView after the driver accepted booking 101. */
	MapView accepted() throws Exception {
		MapView mapView = requested();
		mapView.findViewById(R.id.llCountDownTimerLayout).performClick();
		// The arriving-now button showing marks the accept step as done, so callers can press it
		// straight away.
		waitFor(() -> mapView.findViewById(R.id.imgBtnArrivingNow).getVisibility() == View.VISIBLE);
		return mapView;
	}

	/**
	 * Clicks the button, then presses dialog_ok_btn in the dialog that assertDialog returns for
	 * this message.
	 */
	void confirm(View button, String message) throws Exception {
		button.performClick();
		click(assertDialog(message), R.id.dialog_ok_btn);
	}

	@Test
	public void arrivedStartEndFareSummaryAndRatingReturnToDutyStatus() throws Exception {
		MapView mapView = accepted();
		mapView.findViewById(R.id.imgBtnArrivingNow).performClick();
		// Waiting for the start button first means the status read below is the one after the
		// arrived step.
		waitFor(() -> mapView.findViewById(R.id.imgBtnStartTrip).getVisibility() == View.VISIBLE);
		assertEquals("arrived", booking(101).getString("status"));
		confirm(mapView.findViewById(R.id.imgBtnStartTrip), "Are you sure you want to start trip.");
		waitFor(() -> mapView.findViewById(R.id.imgBtnEndTrip).getVisibility() == View.VISIBLE);
		assertEquals("started", booking(101).getString("status"));
		// Once started, the trip status is also kept in the driver preferences.
		assertTrue(dPrefrnce.getTripStatus());
		// The distance is set directly on the booking before the trip ends, so the fare checked
		// below comes from a known number of miles.
		booking(101).put("miles", 4.0);
		confirm(mapView.findViewById(R.id.imgBtnEndTrip), "Are you sure you want to end trip.");
		// The fare summary view exists only once the end-trip step has come back, so its presence
		// is the signal to go on.
		waitFor(() -> mapView.fareSummaryview != null);
		assertEquals("ended", booking(101).getString("status"));
		// 3.50 base fare and 4 miles at 2.25.
		assertEquals("$12.50", text(mapView.fareSummaryview.findViewById(R.id.txtFareFareSum)));
		assertFalse(text(mapView.fareSummaryview.findViewById(R.id.txtDateFareSum)).isEmpty());
		View submit = mapView.fareSummaryview.findViewById(R.id.btnSubmitFareSum);
		// Submit stays disabled until a rating is chosen, and setting 4 stars enables it.
		assertFalse(submit.isEnabled());
		((RatingBar) mapView.fareSummaryview.findViewById(R.id.rtnRateYourPassenger)).setRating(4);
		assertTrue(submit.isEnabled());
		submit.performClick();
		follow(DutyStatus.class);
		assertEquals("rated", booking(101).getString("status"));
		// The float rating 4 reaches the booking as the string "4.0".
		assertEquals("4.0", booking(101).getString("rating"));
		// After rating, the stored driver status and booking id are both back to 0.
		assertEquals(0, dPrefrnce.getdriverStatus());
		assertEquals(0, dPrefrnce.getBookingId());
	}

	@Test
	public void cancelAfterAcceptingSendsTheChosenReason() throws Exception {
		MapView mapView = accepted();
		confirm(mapView.findViewById(R.id.btnCancelTrip), "Are you sure want to cancel the trip");
		// Confirming only opens the reason window; nothing is sent until a reason button is
		// pressed.
		assertEquals(View.VISIBLE, mapView.findViewById(R.id.rlRideCancelWindowBox).getVisibility());
		mapView.findViewById(R.id.btnClientNoShow).performClick();
		waitFor(() -> booking(101).getString("status").equals("cancelled"));
		// "1" marks the cancel as coming after the booking was accepted.
		assertEquals("1", booking(101).getString("afterAccepting"));
		assertEquals("Client no-show", booking(101).getString("cancellationType"));
	}

	@Test
	public void cancelIsRefusedOnceTheTripStarted() throws Exception {
		// Setting the status before MapView opens makes the screen start at the end-trip stage
		// without the earlier steps.
		booking(101).put("status", "started");
		MapView mapView = openMapView();
		waitFor(() -> mapView.findViewById(R.id.imgBtnEndTrip).getVisibility() == View.VISIBLE);
		mapView.findViewById(R.id.btnCancelTrip).performClick();
		assertDialog("you can not cancel trip now");
		// The refusal leaves the booking untouched.
		assertEquals("started", booking(101).getString("status"));
	}

	@Test
	public void goingOfflineStopsTheLocationServiceAndReturnsToDutyStatus() throws Exception {
		MapView mapView = openMapView();
		// Marking the first driver online beforehand makes the false checked at the end a real
		// change.
		service.data.getJSONArray("drivers").getJSONObject(0).put("online", true);
		confirm(mapView.findViewById(R.id.btnDutyStatusMapView), "Do you want to go offline.?");
		assertEquals(LocationService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		follow(DutyStatus.class);
		assertEquals(0, dPrefrnce.getdriverStatus());
		assertFalse(service.data.getJSONArray("drivers").getJSONObject(0).getBoolean("online"));
	}
}
