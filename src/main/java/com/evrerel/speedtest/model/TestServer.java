package com.evrerel.speedtest.model;

/**
 * Where the test traffic goes: the data port's address from the port status, and for UDP the
 * addresses and ports of the handshake.
 */
public class TestServer {
	/**
	 * ip and port address the data port; every int field reads 0 until it is set.
	 */
	private String ip;
	private int port;
	private double speed;
	/**
	 * The local address and the two UDP ports belong to the UDP handshake.
	 */
	private String localIp;
	private int localPort;
	private int udpPort;
	private int udpapplistenPort;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public int getUdpPort() {
		return udpPort;
	}

	public void setUdpPort(int udpPort) {
		this.udpPort = udpPort;
	}

	public int getUdpapplistenPort() {
		return udpapplistenPort;
	}

	public void setUdpapplistenPort(int udpapplistenPort) {
		this.udpapplistenPort = udpapplistenPort;
	}
}
