package com.galvolix.android.galaxyreversi.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class DeviceClickListener implements AdapterView.OnItemClickListener {

	final DeviceListActivity activity;

	DeviceClickListener(DeviceListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Discovery is cancelled first because an ongoing scan slows down a connection to the
		// chosen device.
		activity.bluetoothAdapter.cancelDiscovery();
		// the device address is the last 17 characters of the item text
		String info = ((TextView) view).getText().toString();
		// The "none found" entry has no address line and is passed over.
		if (info.indexOf('\n') < 0) {
			return;
		}
		String btaddress = info.substring(info.length() - 17);

		Intent result = new Intent();
		result.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, btaddress);
		// The caller receives the address under EXTRA_DEVICE_ADDRESS together with RESULT_OK.
		activity.setResult(Activity.RESULT_OK, result);

		activity.finish();
	}

}
