/*
 * Holds strings describing one port and its device, each behind a plain getter and setter that
 * store and return the value unchanged, with no validation. The single capability field and the
 * capabilities array are kept separately, and neither setter updates the other.
 */
package com.evrerel.speedtest.model;

public class PortObject {

	public String[] getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(String[] capabilities) {
		this.capabilities = capabilities;
	}

	private String capability;
	/**
	 * Starts as an empty array rather than null, so getCapabilities returns zero elements until
	 * set; setCapabilities keeps the caller's array reference, so later edits to that array show
	 * through here, and passing null makes the getter return null.
	 */
	private String[] capabilities=new String[]{};

	private String deviceIMEI;
	private String deviceModel;
	private String driver;
	public String getCapability() {
		return capability;
	}

	public void setCapability(String capability) {
		this.capability = capability;
	}

	public String getDeviceIMEI() {
		return deviceIMEI;
	}

	public void setDeviceIMEI(String deviceIMEI) {
		this.deviceIMEI = deviceIMEI;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getTestType() {
		return testType;
	}

	public void setTestType(String testType) {
		this.testType = testType;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	private String key;
	private String name;
	private String start;
	private String testType;
	private String uri;
}
