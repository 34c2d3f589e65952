package com.evrerel.speedtest.thread;

import com.evrerel.speedtest.model.TestServer;
import com.evrerel.speedtest.test.OTSLog;
import com.evrerel.speedtest.test.TestFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 下行线程
 */
public class TestTcpDownThread extends TestBaseThread {

	private Socket socket;// 创建网络通信对象
	/**
	 * Asked of the server in the header; the read loop is bounded by time and isStop.
	 */
	private int packageCount = 1048576;// 每次传递的数据包个数

	public TestTcpDownThread(TestServer testServer, TestBaseObject testObjParam) {
		super(testServer, testObjParam);
	}

	/**
	 * 创建Socket，并告诉服务器单个包大小以及包个数
	 */
	private InputStream createSocket(String ip, int port) throws IOException {
		socket = new Socket();
		// Gives up after 6000 ms (6 s). A failed connect lands in run's catch, and finishThread is
		// still called.
		socket.connect(new InetSocketAddress(ip, port), 6000);
		// For example "type:client,length:65536,count:1048576,".
		String message = "type:client," + "length:" + (int) (testObj.packSize * 1024) + ","
				+ "count:" + packageCount + ",";
		PrintWriter writer = new PrintWriter(socket.getOutputStream());
		writer.println(message);
		// PrintWriter does not flush by itself, so without this the header could stay buffered
		// while the read below waits.
		writer.flush();
		return socket.getInputStream();
	}

	private void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			InputStream in = createSocket(testServer.getIp(), testServer.getPort());
			// Each read takes up to 8192 bytes, and the count read is added to the shared total.
			byte[] buffer = new byte[8192];
			long startTime = System.currentTimeMillis();
			// Each thread reads for at most runSeconds, until stopThread sets isStop, or until the
			// server closes.
			while (!isStop && System.currentTimeMillis() - startTime <= runSeconds * 1000L) {
				// read blocks, so the time limit is only checked between reads. A stalled read
				// ends when stopThread closes the socket.
				int k = in.read(buffer);
				if (k == -1) {
					break;
				}
				TestFactory.getInstance().setSendOrGetBytes(k);// 量化流量统计的数值
			}
		} catch (Exception e) {
			OTSLog.e("TestTcpDownThread-run-Exception", e.getMessage());
		} finally {
			closeSocket();
		}
		OTSLog.e("speed", "tcp download thread end");
		// Reached after a normal end and after any Exception, so the test object hears of every
		// thread's end.
		testObj.finishThread();
	}

	@Override
	public String getPack() {
		return null;
	}

	@Override
	public void stopThread() {
		// Closing the socket makes a blocked read throw, so the loop ends at once.
		closeSocket();
		// Set after the close: a blocked read is ended by the close, and a loop between reads
		// stops at its next check.
		isStop = true;
	}

}
