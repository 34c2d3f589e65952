/*
 * Calls setup4test as the host does and checks its returned text and the status line it leaves:
 * for refused tasks, for no network, per language, and for the scenario block a task produces. One
 * manager is reused within a test and torn down after each; setup() gives each task and summary
 * file a fresh folder.
 */
package com.evrerel.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evrerel.speedtest.test.LanguageManager;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Setup as the host calls it: refusals (job 5), languages (job 7), and what parseBundleParams
 * makes of the task, seen in the "Test Scenario" block of a run stopped at once.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	/**
	 * A minimal valid task, also the base that the malformed variants extend.
	 */
	private static final String GOOD = "\"protocol\":\"HTTP\",\"packettype\":\"1\",\"serveraddress\":\"127.0.0.1\","
			+ "\"timeduration\":\"10\",\"runtime\":1";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final SpeedTestManager manager = new SpeedTestManager();
	private File summary;

	@After
	public void tearDown() {
		manager.teardown4test();
	}

	private String setup(String para, String lang) throws Exception {
		Context context = Host.onWifi();
		File dir = tmp.newFolder();
		summary = new File(dir, "summary.csv");
		// A null para points the bundle at a file that was never written.
		String task = para == null ? new File(dir, "missing.json").getPath() : Host.writeTask(dir, para);
		return manager.setup4test(context, Host.bundle(task, summary.getPath(), lang));
	}

	private boolean hasLine(String key) {
		// The expected text is looked up in the language just loaded, so the check is on the
		// message, not on the key.
		String text = LanguageManager.getInstance().getString(key);
		List<String> lines = manager.checkStatus2();
		return lines.stream().anyMatch(line -> line.contains(text));
	}

	@Test
	public void emptyServerAddressIsRefused() throws Exception {
		assertEquals("fail", setup("\"protocol\":\"HTTP\",\"serveraddress\":\"\",\"timeduration\":\"10\"", "en"));
		assertTrue(hasLine("initFailConf"));
	}

	@Test
	public void goodTaskIsSetUp() throws Exception {
		assertEquals("Setup succeeded", setup(GOOD, "en"));
		assertTrue(hasLine("initSuccess"));
	}

	@Test
	public void unreadableTaskAndNoNetworkAreRefused() throws Exception {
		assertEquals("fail", setup(null, "en"));
		assertTrue(hasLine("initFailConf"));
		// Teardown between attempts lets the same manager be set up again.
		manager.teardown4test();
		// malformed JSON, and a value of the wrong type
		for (String para : new String[] { GOOD + ",", GOOD + ",\"uplinknum\":\"two\"" }) {
			assertEquals(para, "fail", setup(para, "en"));
			assertTrue(hasLine("initFailConf"));
			manager.teardown4test();
		}

		Context context = Host.onWifi();
		// With the default network marked inactive, even the good task is refused, with the
		// network-failure line.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setDefaultNetworkActive(false);
		File dir = tmp.newFolder();
		assertEquals("fail", manager.setup4test(context,
				Host.bundle(Host.writeTask(dir, GOOD), new File(dir, "summary.csv").getPath(), "en")));
		assertTrue(hasLine("initFailNW"));
	}

	@Test
	public void languages() throws Exception {
		// The returned text is localized: zh gives the Chinese success text.
		assertEquals("初始化成功", setup(GOOD, "zh"));
		manager.teardown4test();
		// An unsupported code, fr, still succeeds, with the English text.
		assertEquals("Setup succeeded", setup(GOOD, "fr"));
		Properties en = load("_en_US");
		// The zh file and the default one without a suffix must each define every key the en file
		// has.
		for (String file : new String[] { "_en_US", "_zh_CN", "" }) {
			assertTrue(file, load(file).keySet().containsAll(en.keySet()));
		}
	}

	private static Properties load(String suffix) throws Exception {
		Properties properties = new Properties();
		// A missing file gives a null stream, and Properties.load then throws, failing the test.
		try (InputStream in = SetupTest.class.getResourceAsStream("/assets/otsLanguage" + suffix + ".properties")) {
			properties.load(in);
		}
		return properties;
	}

	/**
	 * A run stopped right after executeTest ends in about a second, and its scenario block shows
	 * the task's values.
	 */
	private String scenario(String para) throws Exception {
		assertEquals("Setup succeeded", setup(para, "en"));
		manager.executeTest();
		manager.stopTask();
		// The empty consumer drops the lines; only the summary file is read.
		assertTrue(Host.waitForEnd(manager, 10, line -> {
		}));
		String text = ProtocolTest.read(summary);
		// Everything from the scenario heading to the end of the file.
		return text.substring(text.indexOf("--- Test Scenario ---"));
	}

	@Test
	public void taskValuesReachTheScenario() throws Exception {
		// The expected block shows packetsize 2048 as 2.0 KB, timeduration 21 as 10 seconds per
		// direction, uplinknum 3 kept and downlinknum 2 shown as 1.
		String scenario = scenario("\"protocol\":\"TCP\",\"packettype\":\"0\",\"packetsize\":2048,"
				+ "\"serveraddress\":\"127.0.0.1\",\"timeduration\":\"21\",\"uplinknum\":3,\"downlinknum\":2");
		assertEquals("--- Test Scenario ---\r\nProtocol,TCP\r\nBuffer Size(KB),2.0\r\nUpload Threads,3\r\n"
				+ "Download Threads,1\r\nUpload Time(s),10\r\nDownload Time(s),10\r\n"
				+ "Server Address,127.0.0.1\r\nRuns,1\r\n\r\n", scenario);
		manager.teardown4test();
		// the packet size is read when it stands before the packet type too
		assertTrue(scenario("\"protocol\":\"TCP\",\"packetsize\":2048,\"packettype\":\"0\","
				+ "\"serveraddress\":\"127.0.0.1\",\"timeduration\":\"21\"").contains("Buffer Size(KB),2.0\r\n"));
	}
}
