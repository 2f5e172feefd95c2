/*
 * Opens a serial-port RFCOMM link to one device on a background thread and posts each event to the
 * Handler's thread as a message: state changes, received chunks, sent buffers, the device name and
 * failures. connect and stop replace or end the current ConnectionThread while holding the service
 * lock. The thread calls fail when connecting or reading ends, and fail ignores any thread that is
 * no longer mConnection, so a stale thread never resets a newer connection. write runs on the
 * caller's thread and touches the socket only while the state is STATE_CONNECTED.
 */
package net.dorvirex.bluetoothclicker;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Holds one connection to a remote Bluetooth device and reports its events to the UI's Handler as
 * {@link Constants.Message} messages.
 */
public class BluetoothService {

	/**
	 * The states of the connection, sent with {@link Constants.Message#STATE_CHANGE} in msg.obj
	 */
	public enum State {
		STATE_NONE,
		STATE_CONNECTING,
		STATE_CONNECTED
	}

	/**
	 * The serial port profile, which the other device listens on
	 */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Handler mHandler;
	private State mState = State.STATE_NONE;
	/**
	 * The thread of the current attempt or connection; null when there is none
	 */
	private ConnectionThread mConnection = null;

	public BluetoothService(Handler handler) {
		mHandler = handler;
	}

	public synchronized State getState() {
		return mState;
	}

	/**
	 * Posts a message on every call, even when the state is unchanged; the lock keeps the field
	 * and the queued messages in the same order across threads.
	 */
	private synchronized void setState(State state) {
		mState = state;
		mHandler.obtainMessage(Constants.Message.STATE_CHANGE.getValue(), state).sendToTarget();
	}

	/**
	 * The receiver finds the string in the Bundle under the same key, for example Constants.TOAST.
	 */
	private void send(Constants.Message type, String key, String value) {
		Message msg = mHandler.obtainMessage(type.getValue());
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Connects to the device off the main thread, dropping any earlier attempt or connection.
	 */
	public synchronized void connect(BluetoothDevice device) {
		// Closing the old socket makes the old thread's connect or read throw, and since
		// mConnection no longer points at that thread, its fail call returns with no toast and no
		// state change.
		dropConnection();
		mConnection = new ConnectionThread(device);
		setState(State.STATE_CONNECTING);
		mConnection.start();
	}

	/**
	 * Sends the bytes over the current connection; does nothing when not connected.
	 */
	public void write(byte[] data) {
		ConnectionThread connection;
		// The reference is copied under the lock but the write happens outside it, so a slow write
		// does not hold up connect, stop or fail.
		synchronized (this) {
			if (mState != State.STATE_CONNECTED) {
				return;
			}
			connection = mConnection;
		}
		try {
			connection.mSocket.getOutputStream().write(data);
			// The WRITE message carries the caller's own array, not a copy.
			mHandler.obtainMessage(Constants.Message.WRITE.getValue(), data).sendToTarget();
		} catch (IOException e) {
			send(Constants.Message.TOAST, Constants.TOAST, "Could not send to the device");
		}
	}

	/**
	 * Closes the connection and ends its thread.
	 */
	public synchronized void stop() {
		dropConnection();
		setState(State.STATE_NONE);
	}

	/**
	 * Callers hold the lock; the thread is never interrupted and ends only because its socket is
	 * closed.
	 */
	private void dropConnection() {
		if (mConnection != null) {
			mConnection.close();
			mConnection = null;
		}
	}

	/**
	 * Ends the given connection with a toast, unless it was replaced or stopped meanwhile.
	 */
	private synchronized void fail(ConnectionThread connection, String message) {
		if (mConnection != connection) {
			return;
		}
		dropConnection();
		send(Constants.Message.TOAST, Constants.TOAST, message);
		setState(State.STATE_NONE);
	}

	/**
	 * Connects the socket, then reads from it until the connection ends.
	 */
	private class ConnectionThread extends Thread {
		private final BluetoothDevice mDevice;
		/**
		 * Volatile because run sets it while close and write read it from other threads.
		 */
		private volatile BluetoothSocket mSocket;

		ConnectionThread(BluetoothDevice device) {
			mDevice = device;
		}

		@Override
		public void run() {
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				mSocket.connect();
			} catch (IOException e) {
				fail(this, "Unable to connect device");
				return;
			}
			// Holding the service lock means connect or stop cannot swap mConnection between this
			// check and the STATE_CONNECTED message.
			synchronized (BluetoothService.this) {
				// A connect that completes after stop or a newer connect closes its own socket and
				// leaves quietly.
				if (mConnection != this) {
					close();
					return;
				}
				// The fragment reads the name of this message when STATE_CONNECTED arrives.
				send(Constants.Message.DEVICE_NAME, Constants.DEVICE_NAME, mDevice.getName());
				setState(BluetoothService.State.STATE_CONNECTED);
			}
			byte[] buffer = new byte[1024];
			try {
				InputStream in = mSocket.getInputStream();
				int count;
				// read returns -1 at end of stream, which ends the loop just as an IOException
				// does.
				while ((count = in.read(buffer)) >= 0) {
					// Each message gets a copy because the next read overwrites the buffer; arg1
					// holds the count, so a 4-byte read sends arg1 4 and only the first 4 of the
					// 1024 copied bytes are new.
					mHandler.obtainMessage(Constants.Message.READ.getValue(), count, -1, buffer.clone()).sendToTarget();
				}
			} catch (IOException e) {
				// handled below as a lost connection
			}
			// Reached both at end of stream and after a read error; after stop or a new connect,
			// fail ignores it.
			fail(this, "Device connection was lost");
		}

		void close() {
			try {
				if (mSocket != null) {
					mSocket.close();
				}
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
