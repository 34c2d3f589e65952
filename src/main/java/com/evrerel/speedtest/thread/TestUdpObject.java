/*
 * Prepares and runs the UDP download side of a speed test. applyForPort asks for a port with
 * capability udpwebcli2, and startPort sends that port's key a config, load and run command list
 * naming the UDP client config file. getTestPort fetches a UDP port number over TCP from port
 * 37810 of the server. It stores that number on testServer together with the local address and
 * port of the connection, which the download thread later puts into its command line. runTest
 * starts a single download thread, and only for UDP_DOWN.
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
import com.evrerel.speedtest.test.OTSLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

//子线程UDP object
public class TestUdpObject extends TestBaseObject {

	private final int bindPort = 37810;
	private final int packs = 50;// 50 * 1000 * 8 =400Kbit

	public static String portFromLittleApp = null;//小程序端口

	public TestUdpObject(String serverURL, int threadNumParam,
			String testTypeParam, float packSize) {
		super(serverURL, threadNumParam, testTypeParam, packSize);
	}
	

	@Override
	public void runTest(TestServer testServer) {
		// Only the constant UDP_DOWN, compared by reference, starts a thread; upload does nothing
		// for UDP.
		if (testType == TestTypes.UDP_DOWN) {
			runDownTest(testServer);
		}
	}

	@Override
	public void runUpTest(TestServer testServer) {
		
	}
	
	@Override
	public void runDownTest(TestServer testServer) {
		// UDP download uses exactly one thread, whatever threadNum is, so run waits for that one.
		threadNum = 1;
		TestBaseThread thread = new TestUdpDownThread(testServer, this);
		thread.start();
		threads.add(thread);
	}

	@Override
	public void getTestPort(TestServer testServer) {
		OTSLog.e("speed", "udp get test port");
		Socket socket = null;
		try {
			socket = new Socket(testServer.getIp(), bindPort);
			BufferedInputStream reader = new BufferedInputStream(
					socket.getInputStream(), 10);
			byte[] buffer = new byte[10];
			String line = null;
			// Reading runs until the server closes the stream; each read refills the same 10-byte
			// buffer, and line is rebuilt from all of it. If the server sends 5000 and a newline,
			// then closes, line is those five characters followed by five zero characters, which
			// trim removes, leaving 5000.
			while (reader.read(buffer) != -1) {
				line = new String(buffer);
			}

			// With no data, or only blank text, testServer keeps its values; non-numeric text
			// makes parseInt throw, which the catch prints before the socket is closed.
			if (line != null && line.trim().length() > 0) {
				testServer.setUdpPort(Integer.parseInt(line.trim()));
				testServer.setLocalIp(socket.getLocalAddress().getHostAddress());
				testServer.setLocalPort(socket.getLocalPort());
			}
			// On an exception this line is skipped, and closing the socket in finally also closes
			// its input stream.
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void sentBindPack(DatagramSocket bindSocket, TestServer testServer) {
		StringBuilder message = new StringBuilder();// 拼接command命令
		message.append("testMessage");
		byte[] sendBuf = message.toString().getBytes();
		try {
			// Resolution or send failures are only printed, and the caller gets no result. The
			// datagram goes to the server's main port, not the UDP port from getTestPort.
			InetAddress addr = InetAddress.getByName(testServer.getIp());
			DatagramPacket sendPacket = new DatagramPacket(sendBuf,
					sendBuf.length, addr, testServer.getPort());
			bindSocket.send(sendPacket);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean startPort(ApplyForPortResponse portObject) {
		ControlPortRequest request = new ControlPortRequest();
		request.setKey(portObject.getKey());
		ControlPortCmd cmd = new ControlPortCmd();
		cmd.setCmd(ControlPortCmd.CMD_CONFIG);
		ControlPortParam param = new ControlPortParam();
		param.setType("group");
		param.getCfgMap().put(portObject.getPort().getKey(), "file:/ots/config/udpwebcli.cfg");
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
	        port.setName("node"+System.currentTimeMillis());
	        port.setDriver("OTS");
	        port.setCapability("udpwebcli2");
	        port.setStart("true");
	        port.setDeviceModel(Build.MODEL);
	        port.setDeviceIMEI(TestSettings.deviceIMEI);
	        port.setTestType(testType);
	        object.setPort(port);
	        return super.applyForPort(object);
	    }

}
