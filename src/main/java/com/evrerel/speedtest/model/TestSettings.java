/*
 * Holds the settings of one speed test, such as thread counts, per-run time, repeat count, packet
 * size and server address, next to static values shared across every instance. Instance fields
 * have defaults and setters with no range checks. The static fields are global, and release acts
 * on the shared static helper only when one has been assigned.
 */
package com.evrerel.speedtest.model;

import com.evrerel.monitorlibrary.util.UtilInterfaceMethod;

public class TestSettings {
	/**
	 * Static and mutable, so one value is seen by every instance; OTS_VERSIONNAME starts null
	 * while the other three start with a value.
	 */
	public static String OTSCloudServer = "";
	public static String OTS_VERSIONNAME;
	public static String deviceIMEI = "";
	public static String logVersion = "_10";
	
	/**
	 * Shared by every instance, so replacing it changes what release acts on everywhere.
	 */
	public static UtilInterfaceMethod utilInterfaceMethod;

	private String caseName;
	private String currentProtocol;
	/**
	 * Defaults of 3 download and 3 upload threads; the setters accept zero or negative counts
	 * without complaint.
	 */
	private int downThreadNum = 3;
	private int executeTime4Each = 15;
	private int runTimes=2;
	private String outputPath;
	private float packageSize = 32;
	private String server_ip = "203.0.113.10";
	private int startRecorRes = 3;
	/**
	 * Stays 0 until setStartTestTime stores a value; no method here reads a clock.
	 */
	private long startTestTime = 0;
	private int upThreadNum = 3;

	public String getCaseName() {
		return caseName;
	}

	public void setCaseName(String caseName) {
		this.caseName = caseName;
	}

	public String getCurrentProtocol() {
		return currentProtocol;
	}

	public int getDownThreadNum() {
		return downThreadNum;
	}

	public int getExecuteTime4Each() {
		return executeTime4Each;
	}

	public int getRunTimes() {
		return runTimes;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public float getPackageSize() {
		return packageSize;
	}

	public String getServer_ip() {
		return server_ip;
	}

	public int getStartRecorRes() {
		return startRecorRes;
	}

	public long getStartTestTime() {
		return startTestTime;
	}

	public int getUpThreadNum() {
		return upThreadNum;
	}

	public void setCurrentProtocol(String currentProtocol) {
		this.currentProtocol = currentProtocol;
	}

	public void setDownThreadNum(int downThreadNum) {
		this.downThreadNum = downThreadNum;
	}

	public void setExecuteTime4Each(int executeTime4Each) {
		this.executeTime4Each = executeTime4Each;
	}

	public void setRunTimes(int runTimes) {
		this.runTimes = runTimes;
	}
	
	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public void setPackageSize(float packageSize) {
		this.packageSize = packageSize;
	}

	public void setServer_ip(String server_ip) {
		this.server_ip = server_ip;
	}

	public void setStartRecorRes(int startRecorRes) {
		this.startRecorRes = startRecorRes;
	}

	public void setStartTestTime(long startTestTime) {
		this.startTestTime = startTestTime;
	}

	public void setUpThreadNum(int upThreadNum) {
		this.upThreadNum = upThreadNum;
	}

	/**
	 * The null check is needed because the static helper may never be assigned; since it is
	 * shared, release on any one instance affects all of them.
	 */
	public void release() {
		if (utilInterfaceMethod != null)
			utilInterfaceMethod.removeSignal();
	}
}
