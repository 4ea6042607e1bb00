/*
 * Builds two lists for choosing the other device. Bonded devices are filled in once at creation,
 * and devices found by a scan are appended by a broadcast receiver as discovery reports them. Both
 * lists share one click listener, which splits the tapped row into name and address and finishes
 * the activity with them. Each real row is a name, a newline and an address; the placeholder rows
 * have no newline and ignore clicks. The receiver is registered in onCreate and unregistered in
 * onDestroy, where any running scan is also stopped.
 */
package es.privotix.david.cardtute;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

/**
 * Lists the paired devices and, after a scan, the devices discovery finds. Choosing one returns
 * RESULT_OK with its address in EXTRA_DEVICE_ADDRESS and its name in EXTRA_DEVICE_NAME.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	public static final String EXTRA_DEVICE_NAME = "device_name";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features can only be requested before
		// content is set; it enables the spinner shown while scanning.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);
		// Backing out leaves the result canceled.
		setResult(Activity.RESULT_CANCELED);

		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// The button hides itself once pressed, so a scan can be started only once on this
				// screen.
				v.setVisibility(View.GONE);
			}
		});

		// The paired adapter is filled only here and needs no field; the new-devices adapter is
		// kept because the receiver adds to it later.
		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		// The same receiver gets both found-device and discovery-finished broadcasts, and
		// onReceive tells them apart by action.
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// A null or empty set shows the none-paired line instead, which the click listener ignores
		// because it has no newline.
		if (pairedDevices != null && pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				// The click listener splits on the last newline, so everything after it is taken
				// as the address.
				pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			pairedDevicesArrayAdapter.add(getResources().getText(R.string.none_paired).toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
		// Matches the registration in onCreate, so the receiver stops getting broadcasts once the
		// screen is gone.
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A scan that is already running is restarted, so each call begins a fresh discovery.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			String info = ((TextView) v).getText().toString();
			int newLine = info.lastIndexOf('\n');
			// The "none" lines carry no address.
			if (newLine < 0) return;
			// Scanning stops as soon as a device is chosen.
			mBtAdapter.cancelDiscovery();

			Intent intent = new Intent();
			// Example: the row "Phone\n" followed by an address gives the name "Phone" and
			// everything after the newline as the address.
			intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(newLine + 1));
			intent.putExtra(EXTRA_DEVICE_NAME, info.substring(0, newLine));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are listed already.
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.select_device);
				// The none-found line is added only when the scan produced no rows; it also has no
				// newline, so clicks on it do nothing.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					mNewDevicesArrayAdapter.add(getResources().getText(R.string.none_found).toString());
				}
			}
		}
	};
}
