/*
 * Runs the TCP upload, UDP download, HTTP download and UDP handshake threads against local sockets
 * that close, trickle without end or never answer, then asserts that each thread ended within a
 * bounded join. The helpers build TestServer targets, pick a free UDP port, and run the fake
 * server side on daemon threads.
 */
package com.evrerel.speedtest;

import static org.junit.Assert.assertFalse;

import com.evrerel.speedtest.model.TestServer;
import com.evrerel.speedtest.test.TestFactory;
import com.evrerel.speedtest.thread.TestHttpDownThread;
import com.evrerel.speedtest.thread.TestHttpObject;
import com.evrerel.speedtest.thread.TestTcpObject;
import com.evrerel.speedtest.thread.TestTcpUpThread;
import com.evrerel.speedtest.thread.TestUdpDownThread;
import com.evrerel.speedtest.thread.TestUdpObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The test threads against a server that goes away or goes quiet: each still ends, so that its
 * test type can finish.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
	private static final String CONTROL = "http://127.0.0.1:8484/oController";

	@After
	public void release() {
		TestFactory.getInstance().release();
	}

	private static TestServer server(String ip, int port) {
		TestServer server = new TestServer();
		server.setIp(ip);
		server.setPort(port);
		return server;
	}

	private static int freeUdpPort() throws IOException {
		// Port 0 lets the system choose a free port; the socket closes on return so that the
		// download can bind it.
		try (DatagramSocket free = new DatagramSocket(0)) {
			return free.getLocalPort();
		}
	}

	/**
	 * The daemon flag keeps the endless HTTP loop from holding the JVM open. Throwables are
	 * dropped because closing the sockets at the end of the test makes the work fail.
	 */
	private static void background(ThrowingRunnable work) {
		Thread thread = new Thread(() -> {
			try {
				work.run();
			} catch (Throwable e) {
				// the test closed the connection
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * A TCP upload whose server closes the connection, and a UDP download stopped while datagrams
	 * arrive, end at once rather than after the 15 s limit.
	 */
	@Test
	public void closedConnectionAndStopEndTheThread() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		try (ServerSocket closing = new ServerSocket(0, 50, loopback);
				ServerSocket command = new ServerSocket(0, 50, loopback);
				DatagramSocket sender = new DatagramSocket()) {
			// Accepts the single upload connection and closes it at once, so the upload writes to
			// a closed peer.
			background(() -> closing.accept().close());
			Thread upload = new TestTcpUpThread(server("127.0.0.1", closing.getLocalPort()),
					new TestTcpObject(CONTROL, 1, "TCP_UP", 1));
			upload.start();

			TestServer udpServer = server("127.0.0.1", command.getLocalPort());
			udpServer.setUdpapplistenPort(freeUdpPort());
			TestUdpDownThread download = new TestUdpDownThread(udpServer, new TestUdpObject(CONTROL, 1, "UDP_DOWN", 64));
			DatagramPacket datagram = new DatagramPacket(new byte[1000], 1000,
					new InetSocketAddress(loopback, udpServer.getUdpapplistenPort()));
			// Sends a 1000-byte datagram every 5 ms, about 200 a second, until the download
			// terminates, so stopThread lands while data is still arriving.
			background(() -> {
				while (download.getState() != Thread.State.TERMINATED) {
					sender.send(datagram);
					Thread.sleep(5);
				}
			});
			download.start();
			Thread.sleep(1000);
			download.stopThread();

			// Joins of 5 and 3 seconds are far below the 15 s limit, so a thread that ends only at
			// that limit is still alive and fails the assertions.
			upload.join(5000);
			download.join(3000);
			assertFalse(upload.isAlive());
			assertFalse(download.isAlive());
		}
	}

	/**
	 * An HTTP body that trickles on past the limit, a UDP download that gets no datagram, and a UDP
	 * handshake that gets no reply: each thread ends, the first two at the 15 s limit.
	 */
	@Test
	public void quietServerEndsTheThread() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// On the second loopback address, port 37810 gives the handshake the port of silent, a
		// datagram socket that never replies.
		InetAddress other = InetAddress.getByName("127.0.0.3");
		try (ServerSocket http = new ServerSocket(0, 50, loopback);
				ServerSocket command = new ServerSocket(0, 50, loopback);
				ServerSocket udpPortTeller = new ServerSocket(37810, 50, other);
				DatagramSocket silent = new DatagramSocket(0, other)) {
			background(() -> {
				try (Socket s = http.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(),
							StandardCharsets.ISO_8859_1));
					while (!request.readLine().isEmpty()) {
					}
					OutputStream out = s.getOutputStream();
					// Announces 1000000000 bytes but sends 1 KiB every 50 ms, about 20 KiB a
					// second. At that rate the body would take about 13 hours, so the download has
					// to end on its 15 s limit.
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000000000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					while (true) {
						out.write(new byte[1024]);
						out.flush();
						Thread.sleep(50);
					}
				}
			});
			Thread httpDownload = new TestHttpDownThread(server("127.0.0.1", http.getLocalPort()),
					new TestHttpObject(CONTROL, 1, "HTTP_DOWN", 64));

			// Nothing sends to this download's listen port, so it waits until its limit.
			TestServer udpServer = server("127.0.0.1", command.getLocalPort());
			udpServer.setUdpapplistenPort(freeUdpPort());
			Thread udpDownload = new TestUdpDownThread(udpServer, new TestUdpObject(CONTROL, 1, "UDP_DOWN", 64));

			background(() -> {
				try (Socket s = udpPortTeller.accept()) {
					s.getOutputStream().write(String.valueOf(silent.getLocalPort()).getBytes(StandardCharsets.US_ASCII));
				}
			});
			// no port is granted at 127.0.0.3:8484, so after the handshake the test ends
			Thread handshake = new TestUdpObject("http://127.0.0.3:8484/oController", 1, "UDP_DOWN", 64);

			httpDownload.start();
			udpDownload.start();
			handshake.start();
			httpDownload.join(20000);
			// All three threads start together, so the 20 s join on the HTTP download also covers
			// the UDP download's 15 s wait; the shorter joins after it only need to absorb small
			// differences in timing.
			udpDownload.join(5000);
			handshake.join(5000);
			assertFalse(httpDownload.isAlive());
			assertFalse(udpDownload.isAlive());
			assertFalse(handshake.isAlive());
		}
	}
}
