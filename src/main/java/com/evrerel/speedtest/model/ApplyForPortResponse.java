package com.evrerel.speedtest.model;

/**
 * The server's answer to an ApplyForPortRequest: the lease's uri and key, its time span, and the
 * first port granted.
 */
public class ApplyForPortResponse {
	/**
	 * Kept as the server sent them; the start and expire times are text and are not parsed here.
	 */
	private String uri;
	private String key;
	private String starttime;
	private String expiretime;
	/**
	 * Only the first granted port is held, not a list.
	 */
	private PortObject port;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public void setExpiretime(String expiretime) {
		this.expiretime = expiretime;
	}

	public PortObject getPort() {
		return port;
	}

	public void setPort(PortObject port) {
		this.port = port;
	}
}
