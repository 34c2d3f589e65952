package com.evrerel.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evrerel.monitorlibrary.util.UtilsMethod;
import com.evrerel.speedtest.test.ReportDB;
import com.evrerel.speedtest.test.SpeedTestSummaryInfo;
import com.evrerel.speedtest.test.TestFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.SpoolServer;

/**
 * Jobs 1 to 4: each protocol run through SpeedTestManager as the host drives it, against the
 * stand-in server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	/**
	 * Started before the first test and stopped after the last, so every test talks to the same
	 * instance.
	 */
	private static SpoolServer server;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Filled by waitForEnd with every status line of the current test; JUnit makes a new instance
	 * per test, so it starts empty.
	 */
	private final List<String> lines = new ArrayList<String>();
	private Context context;
	private File summary;
	private File detail;

	@BeforeClass
	public static void startServer() throws Exception {
		server = SpoolServer.start("127.0.0.1");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * The bundle asks for en, so a successful setup must return exactly the English text.
	 */
	private SpeedTestManager start(String para) throws Exception {
		File dir = tmp.newFolder();
		summary = new File(dir, "summary_test.csv");
		detail = new File(dir, "detail_test.csv");
		context = Host.onWifi();
		SpeedTestManager manager = new SpeedTestManager();
		assertEquals("Setup succeeded", manager.setup4test(context,
				Host.bundle(Host.writeTask(dir, para), summary.getPath(), "en")));
		manager.executeTest();
		return manager;
	}

	private void run(String para) throws Exception {
		SpeedTestManager manager = start(para);
		try {
			// 180 seconds lies well above the tasks' durations, so a run that hangs fails the test
			// instead of blocking it.
			assertTrue(Host.waitForEnd(manager, 180, lines::add));
			// the last test type's object has ended, and so released its port
			assertTrue(TestFactory.getInstance().isFinish());
		} finally {
			manager.teardown4test();
		}
	}

	static String read(File report) throws Exception {
		// Reports are written in GB2312, so they are decoded with it.
		return new String(Files.readAllBytes(report.toPath()), "GB2312");
	}

	private boolean hasLine(String text) {
		return lines.stream().anyMatch(line -> line.contains(text));
	}

	/**
	 * The result and progress lines, a detail section with rows per test type, the scenario block,
	 * and the first summary row: time, network, protocol, delay, download, upload, ...
	 */
	private String[] checkReports(String protocol, String scenario, String... sections) throws Exception {
		assertTrue(hasLine("|" + protocol + "$127.0.0.1$"));
		assertTrue(lines.stream().anyMatch(line -> line.startsWith("|--$") && line.contains("|progress")));
		String details = read(detail);
		for (String section : sections) {
			// Each section title is followed by ,Rate, and then at least one data row: a stamp of
			// digits, dashes, spaces and colons, and a megabyte figure.
			assertTrue(section, Pattern.compile(section + ",Rate,[^\r]*\r\n[-\\d]+ [\\d:]+,[\\d.]+MB,")
					.matcher(details).find());
		}
		String text = read(summary);
		assertTrue(text, text.contains("--- Test Scenario ---\r\nProtocol," + protocol + "\r\n" + scenario
				+ "Server Address,127.0.0.1\r\n"));
		String header = "Test Time,Network Type,Protocol,Delay(ms),Average Download,Average Upload,";
		// The first row is the line after the header; split on commas, index 2 is the protocol, 4
		// the download and 5 the upload.
		String row = text.substring(text.indexOf("\r\n", text.indexOf(header)) + 2);
		String[] columns = row.substring(0, row.indexOf("\r\n")).split(",");
		assertEquals(protocol, columns[2]);
		// Download must have moved data; the callers that run an upload check column 5 themselves.
		assertTrue(Double.parseDouble(columns[4]) > 0);
		return columns;
	}

	@Test
	public void http() throws Exception {
		// With timeduration 8 the scenario expects 4 seconds for each direction, packettype 1 a
		// 1.0 KB buffer, and both thread counts kept at 2.
		run("\"protocol\":\"HTTP\",\"packettype\":\"1\",\"serveraddress\":\"127.0.0.1\",\"serverid\":\"1\","
				+ "\"servername\":\"local\",\"timeduration\":\"8\",\"runtime\":1,\"uplinknum\":2,\"downlinknum\":2");
		String[] row = checkReports("HTTP", "Buffer Size(KB),1.0\r\nUpload Threads,2\r\nDownload Threads,2\r\n"
				+ "Upload Time(s),4\r\nDownload Time(s),4\r\n", "HTTP Download Time", "HTTP Upload Time");
		assertTrue(Double.parseDouble(row[5]) > 0);
		// job 8: the run's summary is stored
		SpeedTestSummaryInfo stored = ReportDB.getInstance(context).getSummaryInfo(0).get(0);
		// getSummaryInfo(0) lists newest first, so index 0 is this run.
		assertEquals("HTTP", stored.protocol);
		// a stored rate reads back with six significant digits
		double down = Double.parseDouble(row[4]);
		double up = Double.parseDouble(row[5]);
		// The tolerance is relative, for example a rate of 12.3456 may differ by 0.000123456.
		assertEquals(down, Double.parseDouble(stored.down_rate), down * 1e-5);
		assertEquals(up, Double.parseDouble(stored.up_rate), up * 1e-5);
		// The stored time is epoch milliseconds; formatted with sdFormat it must equal the
		// report's time column.
		assertEquals(row[0], UtilsMethod.sdFormat.format(new Date(stored.time)));
	}

	@Test
	public void tcpInTwoRounds() throws Exception {
		// runtime 2 asks for two rounds; the scenario then expects packettype 2 as a 32.0 KB
		// buffer and downlinknum 3 shown as one download thread.
		run("\"protocol\":\"TCP\",\"packettype\":\"2\",\"serveraddress\":\"127.0.0.1\","
				+ "\"timeduration\":\"8\",\"runtime\":2,\"uplinknum\":2,\"downlinknum\":3");
		String[] row = checkReports("TCP", "Buffer Size(KB),32.0\r\nUpload Threads,2\r\nDownload Threads,1\r\n"
				+ "Upload Time(s),4\r\nDownload Time(s),4\r\n", "TCP Download Time", "TCP Upload Time");
		assertTrue(Double.parseDouble(row[5]) > 0);
		// Runs,2 in the scenario, a heading for each round in the detail report, and start and
		// finish lines for round 2 together show both rounds ran.
		assertTrue(read(summary).contains("Runs,2\r\n"));
		String details = read(detail);
		assertTrue(details.contains("Round 1 TCP test details") && details.contains("Round 2 TCP test details"));
		assertTrue(hasLine("Round 2: TCP test started") && hasLine("Round 2: TCP test finished"));
	}

	@Test
	public void udp() throws Exception {
		// UDP runs a download only: the scenario shows 0 upload threads, 12 seconds split into 6
		// and 6, and only the download section is checked.
		run("\"protocol\":\"UDP\",\"packettype\":\"3\",\"serveraddress\":\"127.0.0.1\","
				+ "\"timeduration\":\"12\",\"runtime\":1,\"uplinknum\":2,\"downlinknum\":2");
		checkReports("UDP", "Buffer Size(KB),64.0\r\nUpload Threads,0\r\nDownload Threads,2\r\n"
				+ "Upload Time(s),6\r\nDownload Time(s),6\r\n", "UDP Download Time");
	}

	/**
	 * Counts progress lines in the current status snapshot, so the caller can wait until enough
	 * samples exist.
	 */
	private static int progressLines(SpeedTestManager manager) {
		List<String> status = manager.checkStatus2();
		int count = 0;
		for (int i = 0; i < status.size(); i++) {
			count += status.get(i).contains("|progress") ? 1 : 0;
		}
		return count;
	}

	/**
	 * Job 6, and job 9: a run stopped after six samples ends early with its reports closed, its
	 * average taken over the samples summed (from the fifth on), and after teardown a new setup in
	 * the same process starts afresh.
	 */
	@Test
	public void stopTaskEndsTheRunEarly() throws Exception {
		SpeedTestManager manager = start("\"protocol\":\"HTTP\",\"packettype\":\"3\",\"serveraddress\":\"127.0.0.1\","
				+ "\"timeduration\":\"60\",\"runtime\":3");
		try {
			// At most 60 polls of 500 ms, about 30 seconds; stop is pressed even if fewer than six
			// lines came, and the size check below then fails.
			for (int i = 0; i < 60 && progressLines(manager) < 6; i++) {
				Thread.sleep(500);
			}
			manager.stopTask();
			// 15 seconds leaves the stopped run time to close its reports.
			assertTrue(Host.waitForEnd(manager, 15, lines::add));
		} finally {
			manager.teardown4test();
		}
		String[] row = checkReports("HTTP", "Buffer Size(KB),64.0\r\nUpload Threads,1\r\nDownload Threads,1\r\n"
				+ "Upload Time(s),30\r\nDownload Time(s),30\r\n", "HTTP Download Time");
		String details = read(detail);
		// Only rates before the HTTP Upload Time section are download samples; each MB figure
		// times 8 gives megabits, e.g. 1.25 becomes 10.0.
		Matcher rate = Pattern.compile("\r\n[-\\d]+ [\\d:]+,([\\d.]+)MB,")
				.matcher(details.substring(0, details.indexOf("HTTP Upload Time")));
		List<Double> rates = new ArrayList<Double>();
		while (rate.find()) {
			rates.add(Double.parseDouble(rate.group(1)) * 8);
		}
		assertTrue(rates.toString(), rates.size() >= 6);
		// With exactly six samples, this is the mean of the fifth and sixth.
		double mean = rates.subList(4, rates.size()).stream().mapToDouble(Double::doubleValue).average().getAsDouble();
		assertEquals(mean, Double.parseDouble(row[4]), 0.05);
		// The summary still ends with the scenario block, Runs,3 and a blank line, although only
		// round 1 ran.
		assertTrue(read(summary).endsWith("Server Address,127.0.0.1\r\nRuns,3\r\n\r\n"));
		assertTrue(hasLine("Round 1: HTTP test finished"));
		assertFalse(hasLine("Round 2: HTTP test started"));

		File dir = tmp.newFolder();
		// The same manager takes a new task after teardown.
		assertEquals("Setup succeeded", manager.setup4test(context, Host.bundle(Host.writeTask(dir,
				"\"protocol\":\"TCP\",\"serveraddress\":\"127.0.0.1\",\"timeduration\":\"8\""),
				new File(dir, "summary.csv").getPath(), "en")));
		// A single status line, the setup result, shows nothing from the stopped run carried over.
		assertEquals(1, manager.checkStatus2().size());
		manager.teardown4test();
	}

	/**
	 * A loopback address where nothing listens: no port is granted, and the run still ends, with
	 * zero speeds.
	 */
	@Test
	public void absentServerGivesZeroSpeeds() throws Exception {
		run("\"protocol\":\"HTTP\",\"serveraddress\":\"127.0.0.2\",\"timeduration\":\"8\",\"runtime\":1");
		// Delay and both speeds still print, as zeros with two decimals.
		assertTrue(hasLine("|HTTP$127.0.0.2$0(ms)$0.00Mbps$0.00Mbps|result"));
	}
}
