package net.dorvirex.bluetoothclicker;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * This fragment controls Bluetooth to communicate with other devices.
 */
public class BluetoothFragment extends Fragment {

	/**
	 * Constants that defines the different Signals that can be transmitted to the other Bluetooth device
	 */
	public enum Signal {
		/**
		 * These codes are what the other device receives, so changing one changes the value sent.
		 */
		PREVIOUS(0x21),
		NEXT(0x22);

		private final int mSignal;

		Signal(int signal) {
			mSignal = signal;
		}

		public int getSignal() {
			return mSignal;
		}
	}

	/**
	 * Constants that define the type of requests to be given to {@link #onActivityResult(int, int, Intent)} by
	 * {@link Fragment#startActivityForResult(Intent, int)}
	 */
	private enum Request {
		CONNECT_DEVICE_SECURE(0),
		ENABLE_BT(1);

		/**
		 * Reverse lookup from request code to constant, filled once when the enum loads. Codes
		 * must be unique, or a later constant would replace an earlier one.
		 */
		private static final Map<Integer, Request> map = new HashMap<>();

		static {
			for (Request request : Request.values()) {
				map.put(request.mValue, request);
			}
		}

		private final int mValue;

		Request(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Overloads the built-in valueOf(String) and returns null for any code not listed above.
		 */
		public static Request valueOf(int value) {
			return map.get(value);
		}
	}

	/**
	 * Array adapter for the conversation thread
	 */
	private ArrayAdapter<String> mConversationArrayAdapter;

	/**
	 * Name of the connected device
	 */
	private String mConnectedDeviceName = null;

	/**
	 * Local Bluetooth adapter
	 */
	private BluetoothAdapter   mBluetoothAdapter = null;
	/**
	 * Member object for the services
	 */
	private BluetoothService mBluetoothService = null;

	/**
	 * The Handler that gets information back from the BluetoothService
	 */
	private final Handler mHandler = new Handler() {
		// The Handler is built with the no-argument constructor, so it uses the looper of the
		// thread that creates the fragment, and handleMessage runs on that thread.
		@Override
		public void handleMessage(Message msg) {
			FragmentActivity activity = getActivity();
			// READ and WRITE have no case here and are ignored.
			Constants.Message type = Constants.Message.valueOf(msg.what);
			switch (type) {
				case STATE_CHANGE:
					BluetoothService.State state = (BluetoothService.State) msg.obj;
					switch (state) {
						case STATE_CONNECTED:
							// getString needs the fragment attached, so a detached fragment passes
							// null instead. The name is whatever the last DEVICE_NAME message
							// stored, and may still be null.
							setStatus(isAdded() ? getString(R.string.title_connected_to, mConnectedDeviceName) : null);
							// The adapter exists here because setupChat creates it before the
							// service that posts these messages.
							mConversationArrayAdapter.clear();
							break;
						case STATE_CONNECTING:
							setStatus(R.string.title_connecting);
							break;
						case STATE_NONE:
							setStatus(R.string.title_not_connected);
							break;
					}
					break;
				case DEVICE_NAME:
					// save the connected device's name, if we have a GUI
					if (activity != null) {
						// Stored only while attached to an activity. Later STATE_CONNECTED
						// subtitles read it.
						mConnectedDeviceName = msg.getData().getString(Constants.DEVICE_NAME);
						superToast("Connected to " + mConnectedDeviceName);
					}

					break;
				case TOAST:
					// Try to report all Toast that may be useful to the user into our activity. In case our activity is closing there is no point and we just ignore them
					if (activity != null) {
						superToast(msg.getData().getString(Constants.TOAST));
					}
					break;
			}
		}
	};

	/**
	 * Last toast shown by superToast. While its view is still on screen, further superToast calls
	 * are dropped.
	 */
	private Toast lastToast = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the flag that informs Android that we want this fragment to control the main menu
		setHasOptionsMenu(true);
		// Get local Bluetooth adapter and if not present we stop the activity
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the activity is closed. onStart checks the same null to skip all
		// Bluetooth setup.
		if (mBluetoothAdapter == null) {
			FragmentActivity activity = getActivity();
			superToast(getString(R.string.bt_not_available));
			activity.finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// No Bluetooth adapter: the activity is already finishing
		if (mBluetoothAdapter == null) {
			return;
		}
		// If Bluetooth adapter is not enabled we need to start a new Android Activity responsible for handling this issue
		if (!mBluetoothAdapter.isEnabled()) {
			// The user's answer comes back in onActivityResult under ENABLE_BT, which runs
			// setupChat on success.
			Intent   enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, Request.ENABLE_BT.getValue());
		} else if (mBluetoothService == null) {
			// onStart runs each time the fragment becomes visible. The null check keeps setupChat,
			// and so the device picker, to a single run.
			setupChat();
		}
		// Otherwise, we initialise or resume our chat session
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the Bluetooth chat services
		if (mBluetoothService != null) mBluetoothService.stop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(R.layout.fragment_bluetooth, container, false);
	}

	/**
	 * Method that transmits a full Signal to the other Bluetooth device. Each Signal defines an urgent change of context.
	 *
	 * @param type
	 * 		The Signal that will be transmitted over Bluetooth to the other Device
	 */
	public void sendSignal(Signal type) {
		sendMessage(type.getSignal());
	}

	/**
	 * Set up the UI and background operations for chat.
	 */
	private void setupChat() {
		// Initialize the array adapter for the conversation thread
		mConversationArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.message);

		// Initialize the BluetoothService to perform bluetooth connections
		mBluetoothService = new BluetoothService(mHandler);

		launchConnectActivity(); // We auto launch the Connection Activity as this is the main point of functionality of the service at the moment.
	}

	/**
	 * Sends an int to the connected remote Bluetooth device
	 *
	 * @param data
	 * 		the int to transmit
	 */
	private void sendMessage(int data) {
		// ByteBuffer writes big-endian by default, so NEXT (0x22) goes out as the bytes 00 00 00
		// 22.
		sendMessage(ByteBuffer.allocate(4).putInt(data).array());
	}

	/**
	 * Sends an Array of bytes to the connected remote Bluetooth device
	 *
	 * @param data
	 * 		the Array of bytes to send
	 */
	private void sendMessage(byte[] data) {
		// Check that we're actually connected before trying anything
		if (mBluetoothService.getState() != BluetoothService.State.STATE_CONNECTED) {
			// Requires setupChat to have created mBluetoothService. This plain Toast bypasses
			// superToast, so lastToast does not hold it back.
			Toast.makeText(getActivity(), R.string.not_connected, Toast.LENGTH_SHORT).show();
			return;
		}

		// Get the message bytes and tell the BluetoothService to write
		mBluetoothService.write(data);
	}

	/**
	 * Updates the status on the action bar.
	 *
	 * @param resId
	 * 		a string resource ID
	 */
	private void setStatus(int resId) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		// This is the framework action bar. When the theme has none it is null, and the status is
		// not shown.
		final ActionBar actionBar = activity.getActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setSubtitle(resId);
	}

	/**
	 * Updates the status on the action bar.
	 *
	 * @param subTitle
	 * 		status
	 */
	private void setStatus(CharSequence subTitle) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		final ActionBar actionBar = activity.getActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setSubtitle(subTitle);
	}

	/**
	 * Handles the results of the activities started by this fragment.
	 * If a device was chosen it connects to it; if Bluetooth was enabled it sets up the chat.
	 *
	 * @param requestCode
	 * 		The integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
	 * @param resultCode
	 * 		The integer result code returned by the child activity through its setResult()
	 * @param data
	 * 		An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity this fragment starts uses a Request code, so each result maps to one of
		// these constants.
		switch (Request.valueOf(requestCode)) {
			case CONNECT_DEVICE_SECURE:
				// When DeviceListActivity returns with a device to connect
				if (resultCode == Activity.RESULT_OK) {
					connectDevice(data);
				}
				break;
			case ENABLE_BT:
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK) {
					// Bluetooth is now enabled, so set up a chat session
					setupChat();
				} else {
					// User did not enable Bluetooth or an error occurred
					superToast(getString(R.string.bt_not_enabled_leaving));
					getActivity().finish();
				}
				break;
		}
	}

	private Toast superToast(String message) {
		// Returns null and shows nothing when detached, or while the previous toast is still
		// visible. The message is dropped, not queued.
		if (!isAdded() || (lastToast != null && lastToast.getView().isShown())) { // if visible we don't want to spam it!
			return null;
		}

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// With a non-null root, inflate attaches the layout to it and returns that root. If the
		// activity has no toast_layout_root view, it returns the inflated layout itself.
		View toastContent = inflater.inflate(R.layout.toast_layout, getActivity().findViewById(R.id.toast_layout_root));

		TextView text = toastContent.findViewById(R.id.text);
		text.setText(message);

		Toast toast = new Toast(getActivity().getApplicationContext());
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(toastContent);
		toast.show();

		lastToast = toast;
		return lastToast;
	}

	/**
	 * Establish connection with other device
	 *
	 * @param data
	 * 		An {@link Intent} with {@link DeviceListActivity#EXTRA_DEVICE_ADDRESS} extra.
	 */
	private void connectDevice(Intent data) {
		// Get the device MAC address
		String   address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		// Get the BluetoothDevice object
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		mBluetoothService.connect(device);
	}

	/**
	 * Register our menu
	 *
	 * @param menu
	 * 		The options menu in which you place your items.
	 * @param inflater
	 * 		The MenuInflater
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.bluetooth_chat, menu);
	}

	/**
	 * Launches the DeviceListActivity to see devices and do a scan
	 */
	private void launchConnectActivity() {
		// Launch the DeviceListActivity to see devices and do scan
		Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
		// The chosen device comes back in onActivityResult under CONNECT_DEVICE_SECURE and is
		// passed to connectDevice.
		startActivityForResult(serverIntent, Request.CONNECT_DEVICE_SECURE.getValue());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.secure_connect_scan:
				launchConnectActivity();
				return true;
			default:
				// Returning false lets the activity or other fragments handle items that are not
				// in this menu.
				return false;
		}
	}

}
