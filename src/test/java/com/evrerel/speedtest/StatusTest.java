/*
 * Checks the figures that status lines use, through the factory from getInstance: megabits read
 * since the previous read, the smallest nonzero ping, result lines with the network line added,
 * and the progress string.
 */
package com.evrerel.speedtest;

import static org.junit.Assert.assertEquals;

import com.evrerel.monitorlibrary.util.UtilInterfaceMethod;
import com.evrerel.speedtest.model.TestSettings;
import com.evrerel.speedtest.test.SpeedTestSchaduleInfo;
import com.evrerel.speedtest.test.TestFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the status lines rest on: the speed figure, the delay, the network line, and the progress
 * line.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
	private final TestFactory factory = TestFactory.getInstance();

	@After
	public void release() {
		// Both the static utilInterfaceMethod and the factory outlive a test, so clearing them
		// keeps its bytes, pings and lines out of the next.
		TestSettings.utilInterfaceMethod = null;
		factory.release();
	}

	@Test
	public void speedIsMegabitsSinceTheLastCall() {
		// Two sends of 524288 bytes make 8388608 bits, read as 8.0; a second read with nothing new
		// gives 0.0.
		factory.setSendOrGetBytes(524288);
		factory.setSendOrGetBytes(524288);
		assertEquals(8.0, factory.getSpeed(), 1e-9);
		assertEquals(0.0, factory.getSpeed(), 1e-9);
		factory.reset();
		factory.setSendOrGetBytes(131072);
		assertEquals(1.0, factory.getSpeed(), 1e-9);
	}

	@Test
	public void delayKeepsTheSmallestNonzeroPing() {
		// Zero pings are ignored: 0, 5, 0 leaves 5.
		factory.setPingTime(0);
		factory.setPingTime(5);
		factory.setPingTime(0);
		assertEquals(5, factory.getPingTime());
		factory.setPingTime(3);
		assertEquals(3, factory.getPingTime());
	}

	@Test
	public void resultLinesKeptAndOthersGetTheNetworkLine() {
		TestSettings.utilInterfaceMethod = new UtilInterfaceMethod(Host.onWifi(), "en");
		// The plain time line gets a newline and GetNet1 appended; the "|...|result|kpi" line is
		// kept unchanged.
		factory.addResInfo("12:00:00 HTTP:1.00Mb");
		factory.addResInfo("|HTTP$127.0.0.1|result|kpi");
		assertEquals("12:00:00 HTTP:1.00Mb\n" + TestSettings.utilInterfaceMethod.GetNet1(), factory.getResList().get(0));
		assertEquals("|HTTP$127.0.0.1|result|kpi", factory.getResList().get(1));
	}

	@Test
	public void progressAddsBothStepsAndStopsShortOf100() {
		SpeedTestSchaduleInfo info = new SpeedTestSchaduleInfo();
		info.setTotalAdded(30);
		info.setSingleTimeAdded(60);
		info.setDelay("2");
		info.setDownloadSpeed("8.0");
		// Each call adds both steps: 30 twice makes 60.00, while 60 twice would reach 120 and is
		// held at 99.99.
		info.addProgress();
		info.addProgress();
		assertEquals("|--$2(ms)$8.0(Mbps)$--(Mbps)$60.00(%)$99.99(%)|progress", info.toString());
	}
}
