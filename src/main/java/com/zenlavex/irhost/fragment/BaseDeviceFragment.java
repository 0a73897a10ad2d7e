package com.zenlavex.irhost.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;

import com.zenlavex.irhost.bo.Device;

/**
 * Base of the per-device fragments (socket, RF switch, IR air
 * conditioner). The host passes the Device; subclasses save it under "device" themselves.
 */
public class BaseDeviceFragment extends Fragment {
	protected Device mDevice;

	public BaseDeviceFragment() {
		super();
	}

	@SuppressLint("ValidFragment")
	public BaseDeviceFragment(Device device) {
		super();
		mDevice = device;
	}
}
