package com.evrerel.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evrerel.speedtest.test.LanguageManager;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final SpeedTestManager manager = new SpeedTestManager();

	@After
	public void tearDown() {
		manager.teardown4test();
	}

	private String setup(String para) throws Exception {
		Context context = Host.onWifi();
		File dir = tmp.newFolder();
		return manager.setup4test(context, Host.bundle(Host.writeTask(dir, para),
				new File(dir, "summary.csv").getPath(), "en"));
	}

	private static boolean hasLine(List<String> lines, String text) {
		return lines.stream().anyMatch(line -> line.contains(text));
	}

	@Test
	public void emptyServerAddressIsRefused() throws Exception {
		assertEquals("fail", setup("\"protocol\":\"HTTP\",\"serveraddress\":\"\",\"timeduration\":\"10\""));
		assertTrue(hasLine(manager.checkStatus2(), LanguageManager.getInstance().getString("initFailConf")));
	}

	@Test
	public void goodTaskIsSetUp() throws Exception {
		String result = setup("\"protocol\":\"HTTP\",\"packettype\":\"1\",\"serveraddress\":\"127.0.0.1\","
				+ "\"timeduration\":\"10\",\"runtime\":1");
		assertEquals("Setup succeeded", result);
		assertTrue(hasLine(manager.checkStatus2(), "Setup succeeded"));
	}
}
