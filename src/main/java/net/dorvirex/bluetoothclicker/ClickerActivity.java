package net.dorvirex.bluetoothclicker;

import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * This is the main entry. Our Activity contains a Fragment called {@link BluetoothFragment} which is used to communicate with other devices over Bluetooth.
 * The Gesture detection is supported by this Activity.
 * It also displays the Control buttons to allow the users to click software buttons on the others Bluetooth enabled device.
 */
public class ClickerActivity extends FragmentActivity implements GestureOverlayView.OnGesturePerformedListener {

	private GestureOverlayView mGestureOverlayView;
	private BluetoothFragment  mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_clicker);

		mGestureOverlayView = findViewById(R.id.gestureOverlayView);
		// This activity receives every completed gesture on the overlay through
		// onGesturePerformed.
		mGestureOverlayView.addOnGesturePerformedListener(this);
		AdView adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// This runs only on first creation. After recreation the fragment manager restores the
		// fragment itself, and replacing it here would add a second one, so mFragment is looked up.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			mFragment = new BluetoothFragment();
			transaction.replace(R.id.content_fragment, mFragment);
			transaction.commit();
		} else {
			mFragment = (BluetoothFragment) getSupportFragmentManager().findFragmentById(R.id.content_fragment);
		}
	}

	/** Called when leaving the activity */
	@Override
	public void onPause() {
		// Ads pause before super.onPause and resume after super.onResume, so the ad is inactive
		// whenever the activity is.
		AdView adView = findViewById(R.id.adView);
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/** Called when returning to the activity */
	@Override
	public void onResume() {
		super.onResume();
		AdView adView = findViewById(R.id.adView);
		if (adView != null) {
			adView.resume();
		}
	}

	/** Called before the activity is destroyed */
	@Override
	public void onDestroy() {
		AdView adView = findViewById(R.id.adView);
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	// Button slots

	/**
	 * Method used to send a signal to the other Bluetooth device
	 *
	 * @param signal
	 * 		The signal to send
	 */
	private void sendSignalImplementation(BluetoothFragment.Signal signal) {
		// Signals are dropped while mFragment is null.
		if (mFragment != null) {
			mFragment.sendSignal(signal);
		}
	}

	/**
	 * Method to send a full signal {@link BluetoothFragment.Signal#NEXT} to the other Device
	 *
	 * @param v
	 * 		The Android view on which it was clicked.
	 */
	public void sendSignalNext(View v) {
		// sendSignalNext and sendSignalPrevious are public with a single View parameter so that a
		// layout's android:onClick can call them.
		sendSignalImplementation(BluetoothFragment.Signal.NEXT);
	}

	/**
	 * Method to send a full signal {@link BluetoothFragment.Signal#PREVIOUS} to the other Device
	 *
	 * @param v
	 * 		The Android view on which it was clicked.
	 */
	public void sendSignalPrevious(View v) {
		sendSignalImplementation(BluetoothFragment.Signal.PREVIOUS);
	}

	/**
	 * Method called by Android framework to inform us that a gesture was performed on the overlay we registered
	 *
	 * @param overlay
	 * 		The overlay on which the gesture was performed
	 * @param gesture
	 * 		The performed gesture
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {

		// Get the gestures as an array of strokes
		ArrayList<GestureStroke> gList = gesture.getStrokes();

		// Get the points of the first stroke in an array of floats
		float[] gPt = gList.get(0).points;

		// Detect horizontal gesture move; no action is taken yet
		if (gPt[0] < gPt[gPt.length - 2]) { // Left
		} else if (gPt[0] > gPt[gPt.length - 2]) { // Right
		}
	}
}
