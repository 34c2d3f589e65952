package com.evrerel.speedtest.thread;

import com.evrerel.speedtest.model.TestServer;
import com.evrerel.speedtest.test.OTSLog;
import com.evrerel.speedtest.test.TestFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;

public class TestUdpDownThread extends TestBaseThread{

	private int size = 1000;
	private int packageCount = 204480;

	public TestUdpDownThread(TestServer testServerParam,
			TestBaseObject testObjParam) {
		super(testServerParam, testObjParam);
	}

	@Override
	public void run() {
		// The TCP command must go first: it tells the server the local address and port that the
		// UDP data is sent to.
		sendTCPMessage();
		receiveDataWithUDPConn();
		testObj.finishThread();
		
	}

	private void sendTCPMessage() {
		Socket socket = null;
		PrintWriter outW = null;
		try {
			socket = new Socket(testServer.getIp(), testServer.getPort());// 指定ip、端口号
			StringBuilder message = new StringBuilder();// 拼接command命令
			// The local IP, local port and UDP port are read from testServer, where getTestPort
			// stored them.
			message.append("type:client,host:").append(testServer.getLocalIp());// Android手机
			message.append(",port:").append(testServer.getLocalPort());// Android手机
			message.append(",length:").append(size);// 控制大小
			message.append(",count:").append(packageCount);// 控制数量
			message.append(",srcport:").append(testServer.getUdpPort()).append("\n");// 使用的端口，该端口是背景系统提供
			outW = new PrintWriter(socket.getOutputStream());
			outW.println(message);
			outW.flush();// 发送的TCP套接字
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (outW != null) {
					outW.close();// 关闭输出流
				}
				if (socket != null) {
					socket.close();// 关闭TCP套接字
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void receiveDataWithUDPConn() {
		// Each datagram is read into a 1000-byte buffer, matching the length announced in the
		// command.
		byte[] getBuf = new byte[size];
		DatagramSocket udpSocket = null;
		DatagramPacket getPacket = null;
		long length = 0;
		try {
			udpSocket = new DatagramSocket(testServer.getUdpapplistenPort());// 创建一个UDP类型的Socket
			// A receive that gets nothing for runSeconds throws and ends the loop, so a server that
			// stops sending cannot hold the thread.
			udpSocket.setSoTimeout(runSeconds * 1000);
			getPacket = new DatagramPacket(getBuf, getBuf.length);// 封装成DatagramPacket

			long startTime = System.currentTimeMillis(); 
			OTSLog.e("speed", "begin recieve");
			// Once a datagram has come, a stop ends the loop; the loop ends after 15 s in any case.
			while ((!isStop || length == 0)
					&& System.currentTimeMillis() - startTime <= runSeconds * 1000L) { 
				udpSocket.receive(getPacket);// 使用receive方法接收
				// 42 header bytes are added per datagram, so a full 1000-byte datagram counts as
				// 1042 bytes.
				length = getPacket.getLength() + 42;// 读取数据,数字标识UDP数据包包头大小42
				if (length > 0) {
					TestFactory.getInstance().setSendOrGetBytes(length);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (udpSocket != null) {
				udpSocket.close();
			}
		}
	}

	@Override
	public String getPack() {
		return null;
	}

}
