/*
 * Holds a Wi-Fi network's SSID, signal strength and MAC address as plain strings.
 */
package com.evrerel.speedtest.model;

public class WifiMessage {
	private String ssid;
	/**
	 * Stored as a string, so the number format is left to the caller.
	 */
	private String wifiRssi;
	private String macAddr;

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getWifiRssi() {
		return wifiRssi;
	}

	public void setWifiRssi(String wifiRssi) {
		this.wifiRssi = wifiRssi;
	}

	public String getMacAddr() {
		return macAddr;
	}

	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}
}
