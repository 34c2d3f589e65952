/*
 * Checks the text the jobs depend on: the suffix and placeholder replacements of StringUtil, how
 * FileUtil.ReadFile rejoins lines and reports a missing file, and the JSON strings built by the
 * control-port and port-request models.
 */
package com.evrerel.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evrerel.speedtest.model.ApplyForPortRequest;
import com.evrerel.speedtest.model.ControlPortCmd;
import com.evrerel.speedtest.model.ControlPortParam;
import com.evrerel.speedtest.model.ControlPortRequest;
import com.evrerel.speedtest.model.PortObject;
import com.evrerel.speedtest.util.FileUtil;
import com.evrerel.speedtest.util.StringUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Text the jobs rest on: report value clean-up, the task file reader, and the JSON the server reads.
 */
@RunWith(RobolectricTestRunner.class)
public class TextTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void replacements() {
		// "N/A" and "UNKNOWN" each become "--", and the slash between them stays.
		assertEquals("--/--", StringUtil.na_Unknown2Line("N/A/UNKNOWN"));
		assertEquals("-90", StringUtil.removeDbm("-90dBm"));
		assertEquals("12.50", StringUtil.removeMbps("12.50Mbps"));
		assertEquals("13", StringUtil.removeDb("13dB"));
		// removeDb drops only "dB", so a dBm value keeps its "m"; such values need removeDbm.
		assertEquals("-90m", StringUtil.removeDb("-90dBm"));
	}

	@Test
	public void readFile() throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), "\n{\"a\":1,\n\"b\":2}\n".getBytes("UTF-8"));
		// The blank first line and the final newline are gone, the two lines are joined by "\n\r"
		// rather than "\n", and a missing file gives null rather than throwing.
		assertEquals("{\"a\":1,\n\r\"b\":2}", FileUtil.ReadFile(file.getPath()));
		assertNull(FileUtil.ReadFile(new File(tmp.getRoot(), "missing.json").getPath()));
	}

	@Test
	public void controlPortRequests() {
		ControlPortRequest request = new ControlPortRequest();
		ControlPortCmd stop = new ControlPortCmd();
		stop.setCmd(ControlPortCmd.CMD_STOP);
		request.getCmdList().add(stop);
		// A command with no param still writes "param" as an empty object.
		assertEquals("[{\"cmd\":\"stop\",\"param\":{}}]", request.getString());

		ControlPortCmd config = new ControlPortCmd();
		config.setCmd(ControlPortCmd.CMD_CONFIG);
		ControlPortParam param = new ControlPortParam();
		param.setType("group");
		param.getCfgMap().put("port1", "tcp.cfg");
		config.setParam(param);
		// set replaces the stop command, so the list holds only the config; each cfgMap entry
		// becomes its own key, with the file under "cfg", beside "type".
		request.getCmdList().set(0, config);
		assertEquals("[{\"cmd\":\"config\",\"param\":{\"type\":\"group\",\"port1\":{\"cfg\":\"tcp.cfg\"}}}]",
				request.getString());
	}

	@Test
	public void applyForPortRequest() {
		PortObject port = new PortObject();
		port.setName("node1");
		port.setDriver("OTS");
		port.setCapability("tcp_server2");
		port.setStart("true");
		port.setDeviceModel("phone");
		port.setDeviceIMEI("123");
		ApplyForPortRequest request = new ApplyForPortRequest();
		request.setExpireTime("2m");
		request.setPort(port);
		// The port goes into a one-element "ports" array, and deviceModel and deviceIMEI sit under
		// "info" rather than beside name and driver.
		assertEquals("{\"expire\":\"2m\",\"ports\":[{\"name\":\"node1\",\"driver\":\"OTS\",\"capability\":"
				+ "\"tcp_server2\",\"start\":\"true\",\"info\":{\"deviceModel\":\"phone\",\"deviceIMEI\":\"123\"}}]}",
				request.getString());
	}
}
