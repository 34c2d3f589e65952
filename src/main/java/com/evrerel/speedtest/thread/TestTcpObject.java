/*
 * Runs the TCP side of a speed test on top of TestBaseObject. applyForPort asks for a port with
 * capability tcp_server2, and startPort sends the granted port's key a config, load and run
 * command list that names the TCP server config file; controlPort from the base class returns
 * whether that worked. runTest then starts threadNum upload or download threads, each given this
 * object and kept in the shared threads list.
 */
package com.evrerel.speedtest.thread;

import android.os.Build;

import com.evrerel.speedtest.model.ApplyForPortRequest;
import com.evrerel.speedtest.model.ApplyForPortResponse;
import com.evrerel.speedtest.model.ControlPortCmd;
import com.evrerel.speedtest.model.ControlPortParam;
import com.evrerel.speedtest.model.ControlPortRequest;
import com.evrerel.speedtest.model.PortObject;
import com.evrerel.speedtest.model.TestServer;
import com.evrerel.speedtest.model.TestSettings;

//子线程TCP对象  Child thread TCP object
public class TestTcpObject extends TestBaseObject {

	public TestTcpObject(String serverURL, int threadNumParam,
			String testTypeParam, float packSize) {
		super(serverURL, threadNumParam, testTypeParam, packSize);
	}

	@Override
	public void runTest(TestServer testServer) {
		// testType is compared by reference with these constants; a value matching neither starts
		// no threads.
		if (testType == TestTypes.TCP_UP) {
			runUpTest(testServer);
		} else if (testType == TestTypes.TCP_DOWN) {
			runDownTest(testServer);
		}
	}


	@Override
	public void runUpTest(TestServer testServer) {
		// Each thread is started before it is added to threads, and a threadNum of zero or less
		// starts none.
		for (int i = 0; i < threadNum; i++) {
			// The thread receives this object, which supplies packSize for its packet and is told
			// through finishThread when the thread ends.
			TestBaseThread thread = new TestTcpUpThread(testServer, this);
			thread.start();
			threads.add(thread);
		}
	}


	@Override
	public void runDownTest(TestServer testServer) {
		for (int i = 0; i < threadNum; i++) {
			TestBaseThread thread = new TestTcpDownThread(testServer, this);
			thread.start();
			threads.add(thread);
		}
	}

	@Override
	public void getTestPort(TestServer testServer) {
		
	}

	@Override
	public boolean startPort(ApplyForPortResponse portObject) {
		ControlPortRequest request = new ControlPortRequest();
		request.setKey(portObject.getKey());
		ControlPortCmd cmd = new ControlPortCmd();
		// The commands go into the list in the order config, load, run; the config entry maps the
		// granted port's key to the server-side file that port should use.
		cmd.setCmd(ControlPortCmd.CMD_CONFIG);
		ControlPortParam param = new ControlPortParam();
		param.setType("group");
		param.getCfgMap().put(portObject.getPort().getKey(), "file:/ots/config/tcp_server.cfg");
		cmd.setParam(param);
		request.getCmdList().add(cmd);
		ControlPortCmd cmd1 = new ControlPortCmd();
		cmd1.setCmd(ControlPortCmd.CMD_LOAD);
		request.getCmdList().add(cmd1);
		ControlPortCmd cmd2 = new ControlPortCmd();
		cmd2.setCmd(ControlPortCmd.CMD_RUN);
		request.getCmdList().add(cmd2);
		
		return controlPort(request);
	
	}

	@Override
	public ApplyForPortResponse applyForPort(String testType) {
		ApplyForPortRequest object = new ApplyForPortRequest();
		object.setExpireTime("2m");
		PortObject port = new PortObject();
		// The name uses the current time in milliseconds, so requests made in different
		// milliseconds get different names.
		port.setName("node"+System.currentTimeMillis());
		port.setDriver("OTS");
		port.setCapability("tcp_server2");
		port.setStart("true");
		port.setDeviceModel(Build.MODEL);
		port.setDeviceIMEI(TestSettings.deviceIMEI);
		port.setTestType(testType);
		object.setPort(port);
		return super.applyForPort(object);
	}

}
