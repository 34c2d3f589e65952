/*
 * Drives the HTTP flavour of a speed test: applyForPort asks for a server port carrying this
 * device's details, startPort sends config, load and run commands for it, and runTest then starts
 * threadNum upload or download worker threads against the given server. Every worker gets this
 * object and calls its finishThread when done, and each started thread is kept in the inherited
 * threads list.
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

public class TestHttpObject extends TestBaseObject {

	public TestHttpObject(String serverURL,int threadNum, String testType, float packSize) {
		super(serverURL,threadNum, testType, packSize);
	}

	@Override
	public ApplyForPortResponse applyForPort(String testtype) {
		ApplyForPortRequest object = new ApplyForPortRequest();
		object.setExpireTime("2m");
		
		PortObject port = new PortObject();
		// Suffixing the current time in milliseconds keeps port names distinct between calls made
		// in different milliseconds.
		port.setName("node"+System.currentTimeMillis());
		port.setDriver("OTS");
		port.setCapability("http_server2");
		port.setStart("true");
		port.setDeviceModel(Build.MODEL);
		port.setDeviceIMEI(TestSettings.deviceIMEI);
        port.setTestType(testtype);
		
		object.setPort(port);
		
		return super.applyForPort(object);
	}

	@Override
	public void runTest(TestServer testServer) {
		// Any other test type starts no threads.
		if (testType == TestTypes.HTTP_UP ) {
			runUpTest(testServer);
		} else if (testType == TestTypes.HTTP_DOWN) {
			runDownTest(testServer);
		}
	}

	@Override
	public void runUpTest(TestServer testServer) {
		for (int i=0; i<threadNum; i++) {
			TestBaseThread uploadThread = new TestHttpUpThread(testServer, this);
			// Each thread is started before it is recorded in threads, so it may already be
			// running when added.
			uploadThread.start();
			threads.add(uploadThread);
		}
	}

	@Override
	public void runDownTest(TestServer testServer) {
		for (int i=0; i<threadNum; i++) {
			TestBaseThread downloadThread = new TestHttpDownThread(testServer, this);
			downloadThread.start();
			threads.add(downloadThread);
		}
	}

	@Override
	public boolean startPort(ApplyForPortResponse portObject) {
		ControlPortRequest request = new ControlPortRequest();
		request.setKey(portObject.getKey());
		// The three commands travel in one request in list order: config maps the port's own key
		// to the HTTP server config file, then load, then run.
		ControlPortCmd cmd1 = new ControlPortCmd();
		cmd1.setCmd(ControlPortCmd.CMD_CONFIG);
		ControlPortParam param = new ControlPortParam();
		param.setType("group");
		param.getCfgMap().put(portObject.getPort().getKey(), "file:/ots/config/http_server.cfg");
		cmd1.setParam(param);
		request.getCmdList().add(cmd1);
		
		ControlPortCmd cmd2 = new ControlPortCmd();
		cmd2.setCmd(ControlPortCmd.CMD_LOAD);
		request.getCmdList().add(cmd2);
		
		ControlPortCmd cmd3 = new ControlPortCmd();
		cmd3.setCmd(ControlPortCmd.CMD_RUN);		
		request.getCmdList().add(cmd3);
		
		return super.controlPort(request);
	}

	@Override
	public void getTestPort(TestServer object) {
	}

}
