/*
 * Lists the bonded devices at once and, after the scan button starts discovery, gathers found
 * devices in a second list, with both lists sharing one DeviceClickListener. The result is preset
 * to cancelled, so leaving without a pick gives the caller no device. The receiver registered in
 * onCreate is unregistered in onDestroy, which also stops any discovery still running.
 */
package com.galvolix.android.galaxyreversi.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galvolix.android.galaxyreversi.R;

/** The device picker: bonded devices, then those that discovery finds. */
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	/**
	 * Not private, so package classes such as the receiver and click listener, which are given
	 * this activity, can reach these fields.
	 */
	final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	ArrayAdapter<String> newDevicesAdapter;
	private final DeviceFoundReceiver receiver = new DeviceFoundReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setProgressBarIndeterminateVisibility(true);
				setTitle(R.string.scanning);
				bluetoothAdapter.startDiscovery();
			}
		});

		DeviceClickListener clickListener = new DeviceClickListener(this);
		ArrayAdapter<String> pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		for (BluetoothDevice d : bluetoothAdapter.getBondedDevices()) {
			// Each bonded row's text is the device name, a newline, then its address.
			pairedDevicesAdapter.add(d.getName() + "\n" + d.getAddress());
		}
		ListView pairedList = findViewById(R.id.paired_devices);
		pairedList.setAdapter(pairedDevicesAdapter);
		pairedList.setOnItemClickListener(clickListener);

		newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView newList = findViewById(R.id.new_devices);
		newList.setAdapter(newDevicesAdapter);
		newList.setOnItemClickListener(clickListener);

		// The receiver hears each found device and the end of discovery.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		bluetoothAdapter.cancelDiscovery();
		unregisterReceiver(receiver);
	}
}
