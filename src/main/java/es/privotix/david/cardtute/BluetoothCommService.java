/*
 * Runs the Bluetooth link for GameBT on up to three worker threads. An accept thread waits on an
 * RFCOMM server socket, and a connect thread dials a chosen device. Once either one holds a
 * socket, connected() stops the other threads and starts a connected thread that reads
 * length-prefixed frames. Every state change and every frame read or written is posted to the
 * Handler, so the activity learns of them on the Handler's thread. mState and the three thread
 * fields are shared with the workers and are changed under the service's lock. A failed or lost
 * link shows a toast and calls start() to listen again, unless stop() has already set the state to
 * none.
 */
package es.privotix.david.cardtute;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Bluetooth link between the two devices of GameBT. One side listens (start), the other connects
 * (connect); once connected each message written is framed with its length, so every
 * MESSAGE_READ sent to the Handler holds exactly one message of the other side.
 * States: 0 none, 1 listening, 2 connecting, 3 connected.
 */
public class BluetoothCommService {

	/**
	 * The name and APP_UUID identify the service record; the connecting side asks for the same
	 * APP_UUID to reach a device that is listening.
	 */
	private static final String NAME = "CardTuteBT";
	private static final UUID APP_UUID = UUID.fromString("6c1f0a3e-5b7d-4c2a-9e51-7a3d2b8f4c10");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Guarded by the service's monitor: every read and write of it happens in a synchronized
	 * method or block.
	 */
	private int mState;

	public BluetoothCommService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}

	/**
	 * Each change is also posted to the Handler as MESSAGE_STATE_CHANGE with the new state in
	 * arg1, so the screen can follow it.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(GameBT.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Listens for the other device. */
	public synchronized void start() {
		// Any pending connect and any live link are dropped before listening, so only one socket
		// at a time can reach connected().
		cancelConnect();
		cancelConnected();
		// An accept thread that is already running is kept rather than opening a second server
		// socket.
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/** Connects to the other device, which must be listening. */
	public synchronized void connect(BluetoothDevice device) {
		// Only a pending connect is replaced; a live link is dropped on the next line. The accept
		// thread keeps running, so whichever side gets a socket first wins in connected().
		if (mState == STATE_CONNECTING) cancelConnect();
		cancelConnected();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * Called from the accept or connect thread once a socket is open; from here the socket belongs
	 * to the new ConnectedThread.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		cancelConnect();
		cancelConnected();
		// Cancelling the accept thread closes its server socket, so no second device can join
		// while the link is up.
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		// The name is posted before the connected state, so the Handler receives
		// MESSAGE_DEVICE_NAME first; a null device sends an empty name.
		report(GameBT.MESSAGE_DEVICE_NAME, GameBT.DEVICE_NAME, device == null ? "" : device.getName());
		setState(STATE_CONNECTED);
	}

	/** Stops listening, connecting and the link, when the game ends. */
	public synchronized void stop() {
		cancelConnect();
		cancelConnected();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		// Setting STATE_NONE is what makes connectionFailed ignore the errors the cancelled
		// threads raise as their sockets close.
		setState(STATE_NONE);
	}

	/** Sends one message to the other device; nothing is sent unless connected. */
	public void write(byte[] out) {
		ConnectedThread r;
		// The thread is picked under the lock but written to outside it, so a slow socket write
		// does not hold the lock the worker threads need; a message sent while not connected is
		// dropped without notice.
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	/**
	 * Runs only from synchronized methods, so the field is changed under the service lock.
	 */
	private void cancelConnect() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}

	private void cancelConnected() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/** Sends the Handler a message of the given type carrying one text under the given key. */
	private void report(int what, String key, String text) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/** Tells the activity what went wrong and listens again, unless stopped. */
	private void connectionFailed(String text) {
		// Once stop() has run, nothing is shown and listening does not restart, so closing sockets
		// on the way out stays silent.
		if (getState() == STATE_NONE) return;
		report(GameBT.MESSAGE_TOAST, GameBT.TOAST, text);
		synchronized (this) {
			// The fields are cleared without cancelling, leaving the failing thread to end on its
			// own; start() then finds nothing to cancel and listens again.
			mConnectThread = null;
			mConnectedThread = null;
		}
		start();
	}

	/**
	 * accept() blocks until a device connects or the server socket is closed, so it runs on its
	 * own thread.
	 */
	private class AcceptThread extends Thread {
		private BluetoothServerSocket mServerSocket;
		/**
		 * Volatile because cancel() runs on another thread; the loop checks it before each accept.
		 */
		private volatile boolean cancelled;

		public void run() {
			try {
				mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, APP_UUID);
				while (!cancelled) {
					BluetoothSocket socket = mServerSocket.accept();
					// An accepted socket is used only while listening or connecting; in any other
					// state it is closed and the loop waits for the next one.
					if (socket == null) continue;
					synchronized (BluetoothCommService.this) {
						if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
							// connected() cancels this thread, so its run ends here.
							connected(socket, socket.getRemoteDevice());
							return;
						}
						socket.close();
					}
				}
			} catch (IOException e) {
				// The server socket was closed.
			} catch (SecurityException e) {
				// Without Bluetooth permission listening fails, and the failure is reported as a
				// toast.
				connectionFailed("Unable to listen for devices");
			}
		}

		/**
		 * Closing the server socket unblocks accept(), which then throws the IOException that ends
		 * run(); the flag stops the loop if cancel comes before the socket exists.
		 */
		void cancel() {
			cancelled = true;
			try {
				if (mServerSocket != null) mServerSocket.close();
			} catch (IOException e) {
				// Already closed.
			}
			interrupt();
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		public void run() {
			try {
				// Discovery is stopped first because a running scan slows a Bluetooth connection
				// down.
				mAdapter.cancelDiscovery();
				mSocket = mDevice.createRfcommSocketToServiceRecord(APP_UUID);
				// Blocks until the other side accepts the connection or the attempt fails.
				mSocket.connect();
			} catch (IOException | SecurityException e) {
				// The socket is closed before the failure is reported and listening restarts.
				cancel();
				connectionFailed("Unable to connect device");
				return;
			}
			synchronized (BluetoothCommService.this) {
				// Clearing its own field first keeps connected() from cancelling this thread,
				// which would close the very socket being handed over.
				mConnectThread = null;
			}
			connected(mSocket, mDevice);
		}

		void cancel() {
			try {
				if (mSocket != null) mSocket.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private DataInputStream mIn;
		private DataOutputStream mOut;
		private volatile boolean cancelled;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
			try {
				// If the streams can't be opened the fields stay null; the first read in run()
				// then throws, and the RuntimeException catch reports the link as lost.
				mIn = new DataInputStream(socket.getInputStream());
				mOut = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			try {
				while (true) {
					// A frame is a four-byte big-endian length and then that many bytes, as
					// write() sends them; readFully waits for the whole body, so a message split
					// across packets still comes out whole. Example: a 5-byte message arrives as
					// 00 00 00 05 and then its 5 bytes.
					byte[] buffer = new byte[mIn.readInt()];
					mIn.readFully(buffer);
					// arg1 holds the length and obj the buffer; a new buffer is made for each
					// frame, so the Handler may keep it.
					mHandler.obtainMessage(GameBT.MESSAGE_READ, buffer.length, -1, buffer).sendToTarget();
				}
			} catch (IOException | RuntimeException e) {
				if (!cancelled) connectionFailed("Device connection was lost");
			}
		}

		void write(byte[] buffer) {
			try {
				// Locking this thread object keeps the length and body of two concurrent writes
				// from interleaving.
				synchronized (this) {
					mOut.writeInt(buffer.length);
					mOut.write(buffer);
					mOut.flush();
				}
				// MESSAGE_WRITE is posted only after the frame has been flushed; a failed write is
				// printed and not posted.
				mHandler.obtainMessage(GameBT.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		void cancel() {
			// The flag is set before closing, so the read loop's resulting exception ends it
			// quietly instead of calling connectionFailed.
			cancelled = true;
			try {
				mSocket.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}
}
