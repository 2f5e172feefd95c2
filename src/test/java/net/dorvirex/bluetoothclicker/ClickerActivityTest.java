/*
 * Drives the app through Robolectric. Each test builds ClickerActivity or DeviceListActivity, sets
 * Bluetooth state through the shadow adapter, device and socket, and runs the main looper so that
 * Handler messages from the service thread reach the UI. start pairs a device named "Remote", pick
 * runs the picker the activity launched and hands its result back by hand, and connected waits
 * until the subtitle shows the link. The tests rely on socket() returning the same shadow socket
 * that the app opened for PAIRED, whatever UUID is passed, so they can block its connect, close
 * its input or read what it wrote.
 */
package net.dorvirex.bluetoothclicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** The app's features, each run from ClickerActivity as Android starts it; Robolectric's shadows are the other device. */
@RunWith(RobolectricTestRunner.class)
public class ClickerActivityTest {

	private static final String PAIRED = "00:11:22:33:44:55";
	private static final String FOUND  = "66:77:88:99:AA:BB";

	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	private static void idle() {
		// Delivers only what is already queued; messages that the service thread posts later need
		// another call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Text of the latest toast that the fragment showed through its toast layout */
	private static String toast() {
		// getView assumes the toast has a custom view; a plain text toast is read with
		// getTextOfLatestToast instead, as in buttonsSendSignalsOnlyWhenConnected.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	private static String subtitle(Activity activity) {
		CharSequence subtitle = activity.getActionBar().getSubtitle();
		return subtitle == null ? null : subtitle.toString();
	}

	/** Runs the main looper until the subtitle reads the given text, as the service thread posts */
	private static void awaitSubtitle(Activity activity, String expected) throws InterruptedException {
		// Polls up to 500 times with 10 ms sleeps, so it waits about five seconds at most before
		// the assert fails and shows the last subtitle seen.
		for (int i = 0; i < 500 && !expected.equals(subtitle(activity)); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(expected, subtitle(activity));
	}

	private BluetoothSocket socket() throws IOException {
		return adapter.getRemoteDevice(PAIRED).createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private static String item(Activity picker, int listId, int position) {
		return ((ListView) picker.findViewById(listId)).getAdapter().getItem(position).toString();
	}

	/** Starts ClickerActivity with Bluetooth on and the device PAIRED named "Remote" */
	private ActivityController<ClickerActivity> start() {
		// Bluetooth has to be on before setup; otherwise the activity first asks to enable it, as
		// bluetoothOffAsksToEnableThenLeavesOrOpensPicker shows.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(PAIRED);
		shadowOf(device).setName("Remote");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return Robolectric.buildActivity(ClickerActivity.class).setup();
	}

	/** Runs the picker that the fragment opened, picks the paired device and hands the result back */
	private void pick(ClickerActivity activity) {
		// getNextStartedActivity removes the intent it returns, so a later call returns the next
		// launch or null.
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), request.getComponent().getClassName());
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
		// Row 0 of the paired list is PAIRED, the only bonded device that start set.
		shadowOf((ListView) picker.findViewById(R.id.paired_devices)).performItemClick(0);
		ShadowActivity shadowPicker = shadowOf(picker);
		assertTrue(picker.isFinishing());
		// Hands the picker's result code and intent to the activity as if the picker had returned
		// on its own.
		shadowOf(activity).receiveResult(request, shadowPicker.getResultCode(), shadowPicker.getResultIntent());
	}

	private ActivityController<ClickerActivity> connected() throws InterruptedException {
		ActivityController<ClickerActivity> controller = start();
		pick(controller.get());
		// pick only starts the background connect, so the test has to wait for the service
		// thread's messages.
		awaitSubtitle(controller.get(), "connected to Remote");
		return controller;
	}

	@Test
	public void startShowsLayoutFragmentAndLoadedAd() {
		ClickerActivity activity = Robolectric.buildActivity(ClickerActivity.class).setup().get();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof BluetoothFragment);
		// The stub AdView sets the ColorDrawable only in loadAd, so this checks that an ad was
		// requested.
		assertTrue(activity.findViewById(R.id.adView).getBackground() instanceof ColorDrawable);
	}

	@Test
	public void noAdapterToastsAndFinishes() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ClickerActivity activity = Robolectric.buildActivity(ClickerActivity.class).setup().get();
		assertEquals(activity.getString(R.string.bt_not_available), toast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bluetoothOffAsksToEnableThenLeavesOrOpensPicker() {
		// Built without start(), so the shadow adapter reports Bluetooth as off and the activity's
		// first launch is the enable request.
		ClickerActivity refused = Robolectric.buildActivity(ClickerActivity.class).setup().get();
		Intent request = shadowOf(refused).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(refused).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(refused.getString(R.string.bt_not_enabled_leaving), toast());
		assertTrue(refused.isFinishing());

		ClickerActivity accepted = Robolectric.buildActivity(ClickerActivity.class).setup().get();
		shadowOf(accepted).receiveResult(shadowOf(accepted).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertFalse(accepted.isFinishing());
		assertEquals(DeviceListActivity.class.getName(), shadowOf(accepted).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bluetoothOnOpensPickerOnceAndMenuOpensItAgain() {
		ActivityController<ClickerActivity> controller = start();
		ShadowActivity shadow = shadowOf(controller.get());
		assertEquals(DeviceListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		// A full stop and restart must not launch the picker again, so the null shows it opens
		// once per creation and not on every start.
		controller.pause().stop().restart().start().resume();
		assertNull(shadow.getNextStartedActivity());

		shadow.clickMenuItem(R.id.secure_connect_scan);
		assertEquals(DeviceListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickerListsPairedAndFoundDevicesAndReturnsThePick() {
		start();
		BluetoothDevice found = adapter.getRemoteDevice(FOUND);
		shadowOf(found).setName("Found");
		// Built without a request intent; the picker that start's activity launched is never run
		// here.
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		assertEquals("Remote\n" + PAIRED, item(picker, R.id.paired_devices, 0));

		picker.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Running the looper delivers both broadcasts to the picker's registered receiver.
		idle();
		assertEquals("Found\n" + FOUND, item(picker, R.id.new_devices, 0));
		assertEquals(picker.getString(R.string.select_device), picker.getTitle().toString());

		shadowOf((ListView) picker.findViewById(R.id.new_devices)).performItemClick(0);
		// The click's cancelDiscovery ends the scan that the button began.
		assertFalse(adapter.isDiscovering());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(FOUND, shadowOf(picker).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void pickerShowsWordsForEmptyListsThatPickNothing() {
		shadowOf(adapter).setEnabled(true);
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		assertEquals(picker.getString(R.string.none_paired), item(picker, R.id.paired_devices, 0));
		picker.findViewById(R.id.button_scan).performClick();
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals(picker.getString(R.string.none_found), item(picker, R.id.new_devices, 0));

		// The placeholder row has no newline, so the listener returns early and the picker stays
		// open; leaving with back then yields RESULT_CANCELED.
		shadowOf((ListView) picker.findViewById(R.id.new_devices)).performItemClick(0);
		assertFalse(picker.isFinishing());
		picker.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}

	@Test
	public void pickedDeviceIsConnected() throws Exception {
		ClickerActivity activity = start().get();
		// blockConnect holds the service thread inside connect, so the connecting subtitle can be
		// checked before unblockConnect lets it finish.
		shadowOf(socket()).blockConnect();
		pick(activity);
		// Delivers the STATE_CONNECTING message that connect posted from the main thread.
		idle();
		assertEquals(activity.getString(R.string.title_connecting), subtitle(activity));
		shadowOf(socket()).unblockConnect();
		awaitSubtitle(activity, "connected to Remote");
		assertEquals("Connected to Remote", toast());
	}

	@Test
	public void buttonsSendSignalsOnlyWhenConnected() throws Exception {
		ClickerActivity activity = start().get();
		activity.findViewById(R.id.button_next).performClick();
		assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());

		pick(activity);
		awaitSubtitle(activity, "connected to Remote");
		activity.findViewById(R.id.button_next).performClick();
		activity.findViewById(R.id.button_previous).performClick();
		byte[] sent = new byte[8];
		// Both presses reached the socket in click order, four bytes each: next gave 0,0,0,0x22
		// and previous gave 0,0,0,0x21.
		assertEquals(8, shadowOf(socket()).getOutputStreamSink().read(sent));
		assertArrayEquals(new byte[] {0, 0, 0, 0x22, 0, 0, 0, 0x21}, sent);

		// After a rotation the restored fragment sends once it is connected again
		ClickerActivity rotated = start().recreate().get();
		pick(rotated);
		awaitSubtitle(rotated, "connected to Remote");
		rotated.findViewById(R.id.button_next).performClick();
		// The earlier 8 bytes were already read, so the 4 left come only from the rotated
		// activity's press.
		assertEquals(4, shadowOf(socket()).getOutputStreamSink().available());
	}

	@Test
	public void failedConnectionReportsNotConnected() throws Exception {
		ClickerActivity activity = start().get();
		// Robolectric's socket fails to connect once closed
		socket().close();
		pick(activity);
		awaitSubtitle(activity, activity.getString(R.string.title_not_connected));
		assertEquals("Unable to connect device", toast());
	}

	@Test
	public void lostConnectionReportsNotConnected() throws Exception {
		ClickerActivity activity = connected().get();
		// Closing the feeder ends the input stream, so read returns -1 and the thread's fail posts
		// the lost toast and STATE_NONE.
		shadowOf(socket()).getInputStreamFeeder().close();
		awaitSubtitle(activity, activity.getString(R.string.title_not_connected));
		assertEquals("Device connection was lost", toast());
	}

	@Test
	public void leavingClosesTheConnection() throws Exception {
		ActivityController<ClickerActivity> controller = connected();
		assertTrue(socket().isConnected());
		// Destroying the activity must close the socket the service thread opened.
		controller.pause().stop().destroy();
		assertFalse(socket().isConnected());
	}
}
