/*
 * Drives one whole run from system properties: it sets up on Wi-Fi, executes, optionally schedules
 * a stop, waits up to an hour while printing each status line, and then prints the report paths
 * and every stored summary row before teardown.
 */
package com.evrerel.speedtest;

import android.content.Context;

import com.evrerel.speedtest.test.ReportDB;
import com.evrerel.speedtest.test.SpeedTestSummaryInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part, run on demand (Robolectric stands for the phone):
 * mvn -B -q test -Dtest=HostExample -Dtask=/tmp/task-http.json -Dout=/tmp/speedtest/summary_http.csv -Dlang=en
 * Optional -Dstop=N presses stop after N seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		String out = System.getProperty("out", "/tmp/speedtest/summary.csv");
		String stop = System.getProperty("stop", "");
		Context context = Host.onWifi();
		SpeedTestManager manager = new SpeedTestManager();
		String setup = manager.setup4test(context,
				Host.bundle(System.getProperty("task"), out, System.getProperty("lang", "en")));
		System.out.println("setup4test: " + setup);
		// A refused setup still leaves status lines worth printing, and teardown runs before
		// returning.
		if ("fail".equals(setup)) {
			manager.checkStatus2().forEach(System.out::println);
			manager.teardown4test();
			return;
		}
		manager.executeTest();
		if (!stop.isEmpty()) {
			new Thread(() -> {
				try {
					// A non-numeric -Dstop makes parseLong throw inside this thread, so stopTask
					// is then never pressed.
					Thread.sleep(Long.parseLong(stop) * 1000);
				} catch (InterruptedException e) {
				}
				System.out.println("stopTask");
				manager.stopTask();
			}).start();
		}
		// Whether the run ended within the hour is ignored; the reports are printed either way.
		Host.waitForEnd(manager, 3600, System.out::println);
		System.out.println("summary report: " + out);
		// For example /tmp/speedtest/summary_http.csv gives /tmp/speedtest/detail_http.csv;
		// replace swaps every occurrence, folder names included.
		System.out.println("detail report: " + out.replace("summary", "detail"));
		// Order 0 lists rows newest first, as ReportTest checks; a null list means nothing is
		// stored.
		List<SpeedTestSummaryInfo> rows = ReportDB.getInstance(context).getSummaryInfo(0);
		if (rows != null) {
			for (SpeedTestSummaryInfo row : rows) {
				System.out.println("stored: " + row.getTime() + " " + row.network + " " + row.protocol + " down "
						+ row.down_rate + " up " + row.up_rate + " delay " + row.delay + " ms");
			}
		}
		manager.teardown4test();
	}
}
