/*
 * Checks NetworkUtil's two labels under Robolectric: the operator label picked from the subscriber
 * ID, and the network-use label picked from the active connection, where on LTE the subscriber ID
 * further decides between TD-LTE and FDD-LTE.
 */
package com.evrerel.speedtest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.evrerel.speedtest.util.NetworkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final TelephonyManager telephony = (TelephonyManager) context
			.getSystemService(Context.TELEPHONY_SERVICE);

	@Before
	public void grantPhoneState() {
		// On Android getSubscriberId is guarded by READ_PHONE_STATE, so the permission is granted
		// before each test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	/**
	 * Sets the IMSI the shadow reports and then asks NetworkUtil; the value stays in the shared
	 * TelephonyManager shadow until it is set again.
	 */
	private String operator(String imsi) {
		shadowOf(telephony).setSubscriberId(imsi);
		return NetworkUtil.getOperationInfo(context);
	}

	@Test
	public void operatorByImsiPrefix() {
		assertEquals("CMCC(07)", operator("460071234567890"));
		assertEquals("CUCC(06)", operator("460061234567890"));
		assertEquals("CTCC(03)", operator("460031234567890"));
		assertEquals("ZONG CMPAK(04)", operator("410041234567890"));
		// A prefix outside the listed ones and a missing IMSI both give N/A.
		assertEquals("N/A", operator("310260000000000"));
		assertEquals("N/A", operator(null));
	}

	@Test
	public void networkUseMethod() {
		Host.onWifi();
		assertEquals("WIFI", NetworkUtil.getCurrentNetworkUseMethoddispatchNetWorkTypes(context));
		Host.onNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "LTE");
		shadowOf(telephony).setSubscriberId("460001234567890");
		// The connection stays LTE for these two checks; only the subscriber ID changes the label
		// from TD-LTE to FDD-LTE.
		assertEquals("TD-LTE", NetworkUtil.getCurrentNetworkUseMethoddispatchNetWorkTypes(context));
		shadowOf(telephony).setSubscriberId("460011234567890");
		assertEquals("FDD-LTE", NetworkUtil.getCurrentNetworkUseMethoddispatchNetWorkTypes(context));
		// With no active network at all, the label falls back to UNKNOWN.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertEquals("UNKNOWN", NetworkUtil.getCurrentNetworkUseMethoddispatchNetWorkTypes(context));
	}
}
