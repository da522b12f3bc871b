/*
 * Reacts to Bluetooth discovery broadcasts for the device list activity. Each unbonded device
 * found is added to its new-devices list. When discovery ends, the progress indicator is hidden,
 * the title is reset, and a placeholder is added if nothing was found.
 */
package com.galvolix.android.galaxyreversi.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvolix.android.galaxyreversi.R;

class DeviceFoundReceiver extends BroadcastReceiver {
	final DeviceListActivity activity;

	DeviceFoundReceiver(DeviceListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice d = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (d.getBondState() != BluetoothDevice.BOND_BONDED) {
				// The click listener depends on this name, newline, address layout: it takes the
				// last 17 characters as the address and ignores text with no newline.
				activity.newDevicesAdapter.add(d.getName() + "\n" + d.getAddress());
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			activity.setProgressBarIndeterminateVisibility(false);
			activity.setTitle(R.string.select_device);
			if (activity.newDevicesAdapter.getCount() == 0) {
				String noDevices = activity.getResources().getText(
						R.string.none_found).toString();
				activity.newDevicesAdapter.add(noDevices);
			}
		}
	}

}
