package net.dorvirex.bluetoothclicker;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines several constants used between {@link BluetoothService} and the UI.
 */
public interface Constants {

	// Message types sent from the BluetoothService Handler
	enum Message {
		/**
		 * These numbers travel in Message.what. valueOf(int) maps them back and returns null for
		 * any other number.
		 */
		STATE_CHANGE(0),
		READ(1),
		WRITE(2),
		DEVICE_NAME(3),
		TOAST(4);

		private static final Map<Integer, Message> map = new HashMap<>();

		static {
			for (Message message : Message.values()) {
				map.put(message.mValue, message);
			}
		}

		private final int mValue;

		Message(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		public static Message valueOf(int value) {
			return map.get(value);
		}
	}

	// Key names received from the BluetoothService Handler
	String DEVICE_NAME = "device_name";
	/**
	 * Bundle keys for the DEVICE_NAME and TOAST messages, read in BluetoothFragment's handler.
	 */
	String TOAST       = "toast";
}
