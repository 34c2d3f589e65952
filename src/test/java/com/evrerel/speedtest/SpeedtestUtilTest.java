/*
 * Checks SpeedtestUtil's arithmetic and labels on their own: the average and maximum it writes
 * into a SpeedModel by test type, the speed unit picked by the active network, and the test types
 * per protocol.
 */
package com.evrerel.speedtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.evrerel.speedtest.model.SpeedModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedtestUtilTest {
	/**
	 * Built on the application context, which later Host.onNetwork calls change, so the unit test
	 * sees each new network.
	 */
	private final SpeedtestUtil util = new SpeedtestUtil(Host.onWifi());

	@Test
	public void averageIsTheSumOverTheSampleCount() {
		SpeedModel model = new SpeedModel();
		// The average is the sum over the count, 700 / 7 = 100, and the first argument, 150,
		// becomes the maximum.
		util.calculateSpeed(150, 700, 7, "HTTP_DOWN", model);
		assertEquals(100, model.getAvgDownSpeed(), 1e-9);
		assertEquals(150, model.getMaxDownSpeed(), 1e-9);
		// An UP type writes the upload fields: 250 / 5 = 50.
		util.calculateSpeed(90, 250, 5, "TCP_UP", model);
		assertEquals(50, model.getAvgUpSpeed(), 1e-9);
		assertEquals(90, model.getMaxUpSpeed(), 1e-9);
	}

	@Test
	public void nearZeroAverageSetsTheMaxAndOtherTypesChangeNothing() {
		SpeedModel model = new SpeedModel();
		// With a sum of 0 the maximum is not kept: 5 comes out as 0.
		util.calculateSpeed(5, 0, 7, "UDP_DOWN", model);
		assertEquals(0, model.getMaxDownSpeed(), 0);
		// No summed sample (a count of 0 or -1) gives exactly 0.0, neither NaN nor -0.0.
		for (long count : new long[] { 0, -1 }) {
			util.calculateSpeed(5, 0, count, "HTTP_DOWN", model);
			assertEquals(Double.valueOf(0.0), Double.valueOf(model.getAvgDownSpeed()));
			assertEquals(Double.valueOf(0.0), Double.valueOf(model.getMaxDownSpeed()));
		}
		// Plain UDP, without _DOWN or _UP, writes nothing, so all four fields stay 0.
		util.calculateSpeed(5, 70, 7, "UDP", model);
		assertEquals(0, model.getAvgDownSpeed() + model.getMaxDownSpeed() + model.getAvgUpSpeed()
				+ model.getMaxUpSpeed(), 0);
	}

	@Test
	public void speedUnitFollowsTheNetwork() {
		// On Wi-Fi and LTE the value stays in Mb with two decimals; on HSPA it turns into Kb, 1.5
		// × 1024 = 1536.00.
		assertEquals("1.50Mb", util.addSpeedUnitWithb(1.5));
		Host.onNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "LTE");
		assertEquals("1.50Mb", util.addSpeedUnitWithb(1.5));
		Host.onNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, "HSPA");
		assertEquals("1536.00Kb", util.addSpeedUnitWithb(1.5));
	}

	@Test
	public void testTypesByProtocol() {
		// Case is ignored; UDP has no upload type, and an unknown protocol gives two nulls.
		assertArrayEquals(new String[] { "HTTP_DOWN", "HTTP_UP" }, util.getTestType("http"));
		assertArrayEquals(new String[] { "TCP_DOWN", "TCP_UP" }, util.getTestType("TCP"));
		assertArrayEquals(new String[] { "UDP_DOWN", null }, util.getTestType("UDP"));
		assertArrayEquals(new String[] { null, null }, util.getTestType("FTP"));
	}
}
