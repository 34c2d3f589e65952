/*
 * Uploads data over one TCP connection for a TCP speed test. run opens the socket and sends a
 * header line giving the packet length and count. It then writes the same packet string until
 * isStop is set, runSeconds pass or the writer reports an error, adding the packet's byte length
 * to the TestFactory counter after each good write. Cleanup closes the writer and socket, then
 * finishThread tells the owning object the thread is done, after an exception as well.
 */
package com.evrerel.speedtest.thread;

import com.evrerel.speedtest.model.TestServer;
import com.evrerel.speedtest.test.OTSLog;
import com.evrerel.speedtest.test.TestFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 上行线程
 */
public class TestTcpUpThread extends TestBaseThread {

	private Socket socket;// 创建网络通信对象
	protected String pack = getPack();// 发送上传的数据包
	private int packageCount = 1048576;// 每次传递的数据包个数
	private PrintWriter writer;

	public TestTcpUpThread(TestServer testServer, TestBaseObject testObjParam) {
		super(testServer, testObjParam);
	}

	/**
	 * 创建Socket
	 */
	private void createSocket(String ip, int port) {
		try {
			/**
			 * 创建套接字，并连接服务器，超时时间6s
			 */
			socket = new Socket();
			InetSocketAddress inetAddress = new InetSocketAddress(ip, port);
			// If connecting fails within 6000 ms, the exception is only printed and writer stays
			// null, so the first print in run throws, which run catches before cleaning up.
			socket.connect(inetAddress, 6000);
			/**
			 * 设置参数，关闭时最多延迟1秒
			 */
			socket.setSoLinger(true, 1);
			/**
			 * 告诉服务器单个包大小以及包个数
			 */
			int packageLength = pack.getBytes().length;
			String message = "type:server," + "length:" + packageLength + ","
					+ "count:" + packageCount + ",";
			/**
			 * 缓存发送字符流
			 */
			writer = new PrintWriter(socket.getOutputStream());
			writer.println(message);// 通知服务器lenth量和count次数
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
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

	/**
	 *线程
	 */
	@Override
	public void run() {
		try {
			/**
			 * 创建套接字
			 */
			createSocket(testServer.getIp(), testServer.getPort());
			/**
			 * 执行
			 */
			long startTime = System.currentTimeMillis();
			while (!isStop
					&& System.currentTimeMillis() - startTime <= runSeconds * 1000L) {// 超过设定时间本线程终止
				writer.print(pack);
				writer.flush();
				// PrintWriter hides write errors; a closed connection ends the loop uncounted.
				if (writer.checkError()) {
					break;
				}
				TestFactory.getInstance()
						.setSendOrGetBytes(pack.getBytes().length);// 量化流量统计的数值
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			/**
			 * 关闭流、缓冲区
			 */
			if (writer != null) {
				writer.close();
				writer = null;
			}
			/**
			 * 关闭套接字
			 */
			closeSocket();
		}
		OTSLog.e("speed", "tcp upload thread end");
		testObj.finishThread();
	}

	@Override
	public String getPack() {
		// With packSize 1.0 and offset 0, size is 1024, giving 128 copies of the 8-digit block.
		// Sizes of 8 or more round down to a multiple of 8, so 1027 also gives 1024 characters,
		// and sizes below 8 give that many ones.
		int size = ((int) (testObj.packSize * 1024.0F)) + (int) testObj.packSizeOffSet;
		StringBuffer pack = new StringBuffer(size);
		if (size >= 8) {
			int loopTimes = size / 8;
			for (int i = 0; i < loopTimes; i++) {
				pack.append("12345678");
			}
		} else {
			for (int i = 0; i < size; i++) {
				pack.append("1");
			}
		}
		return pack.toString();
	}

	@Override
	public void stopThread() {
		// Closing the socket first makes a write in progress fail, so the loop sees checkError and
		// exits without waiting for its next isStop check.
		closeSocket();
		isStop = true;
	}

}
