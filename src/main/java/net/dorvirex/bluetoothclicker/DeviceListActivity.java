/*
 * Shows two lists and returns the address from the tapped row as the activity result. onCreate
 * fills the first list once with bonded devices. A broadcast receiver fills the second with
 * devices that a scan reports, and it is registered in onCreate and unregistered in onDestroy.
 * Both lists share one click listener that takes the text after the last newline. Placeholder rows
 * contain no newline, so tapping them does nothing.
 */
package net.dorvirex.bluetoothclicker;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the paired devices and those that a scan finds. The picked device's address is returned to
 * the caller under {@link #EXTRA_DEVICE_ADDRESS}; leaving without a pick returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter     mBluetoothAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	/**
	 * Adds each device that the scan finds, and tells when the scan is over
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter lets in only one other action, ACTION_DISCOVERY_FINISHED, so this branch
			// means the scan is over.
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Each found broadcast appends a row; the list is cleared only when the scan
				// button starts a new scan.
				mNewDevicesArrayAdapter.add(describe(device));
			} else {
				setTitle(R.string.select_device);
				// The placeholder is added only once a scan has ended with nothing found, so it
				// never sits among real devices.
				if (mNewDevicesArrayAdapter.isEmpty()) {
					mNewDevicesArrayAdapter.add(getString(R.string.none_found));
				}
			}
		}
	};

	/**
	 * A list item: the name, then the address on the last line, where the click listener reads it
	 */
	private static String describe(BluetoothDevice device) {
		// Gives for example "Remote\n00:11:22:33:44:55"; a null name shows up as the word null on
		// the first line.
		return device.getName() + "\n" + device.getAddress();
	}

	/**
	 * Returns the address of the picked device; the items without one are the empty-list words
	 */
	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String info = ((TextView) view).getText().toString();
			// Using the last newline means the address is still cut out correctly even if the name
			// itself contained a newline.
			int newline = info.lastIndexOf('\n');
			if (newline < 0) {
				return;
			}
			mBluetoothAdapter.cancelDiscovery();
			// "Found\n66:77:88:99:AA:BB" returns "66:77:88:99:AA:BB" as the only extra.
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, info.substring(newline + 1)));
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<>(this, R.layout.message);
		for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
			pairedDevicesArrayAdapter.add(describe(device));
		}
		if (pairedDevicesArrayAdapter.isEmpty()) {
			// With no bonded devices, the list's single row is the placeholder, which the click
			// listener ignores.
			pairedDevicesArrayAdapter.add(getString(R.string.none_paired));
		}
		mNewDevicesArrayAdapter = new ArrayAdapter<>(this, R.layout.message);

		ListView pairedListView = findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);
		ListView newDevicesListView = findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTitle(R.string.scanning);
				mNewDevicesArrayAdapter.clear();
				// Cancelling first means a repeated tap restarts the scan, and the list has just
				// been emptied to match.
				mBluetoothAdapter.cancelDiscovery();
				mBluetoothAdapter.startDiscovery();
			}
		});

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a scan that is still running when the picker closes without a pick; the receiver
		// is unregistered only here, which pairs with registering it in onCreate.
		mBluetoothAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}
}
