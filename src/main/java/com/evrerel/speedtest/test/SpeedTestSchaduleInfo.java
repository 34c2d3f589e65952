/*
 * Holds the live progress of a speed test: delay and speeds as display strings, plus total and
 * per-stage percentages that advance by fixed steps. addProgress moves both percentages by their
 * step sizes, and toString packs everything into one dollar-separated progress line.
 */
package com.evrerel.speedtest.test;

import com.evrerel.monitorlibrary.util.UtilsMethod;

public class SpeedTestSchaduleInfo {
	
	private String delay;
	private double singleProgess;
	private double singleTimeAdded;
	private double totalProgess;
	private double totalAdded;
	private String downloadSpeed;
	private String uploadSpeed;
	private static final String DOLLAR = "$";
	
	public SpeedTestSchaduleInfo(){
		// Until they are set, delay and speeds show as --, which toString prints as-is.
		delay = "--";
		downloadSpeed = "--";
		uploadSpeed = "--";
		singleProgess = 0D;
		singleTimeAdded = 0D;
		totalAdded = 0D;
		totalProgess = 0D;
	}
	
	public double getTotalProgess() {
		return totalProgess;
	}
	public void setTotalProgess(double totalProgess) {
		this.totalProgess = totalProgess;
	}
	public double getSingleProgess() {
		return singleProgess;
	}
	public void setSingleProgess(double singleProgess) {
		this.singleProgess = singleProgess;
	}
	public double getTotalAdded() {
		return totalAdded;
	}
	public void setTotalAdded(double totalAdded) {
		this.totalAdded = totalAdded;
	}
	public String getDelay() {
		return delay;
	}
	public void setDelay(String delay) {
		this.delay = delay;
	}
	public String getDownloadSpeed() {
		return downloadSpeed;
	}
	public void setDownloadSpeed(String downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}
	public String getUploadSpeed() {
		return uploadSpeed;
	}
	public void setUploadSpeed(String uploadSpeed) {
		this.uploadSpeed = uploadSpeed;
	}
	public double getSingleTimeAdded() {
		return singleTimeAdded;
	}
	public void setSingleTimeAdded(double singleTimeAdded) {
		this.singleTimeAdded = singleTimeAdded;
	}
	
	
	/**
	 * Each call adds one step to each percentage, and a value that passes 100 is held at 99.99, so
	 * a bar never reads complete here. Example: total 98 with step 5 gives 103, stored as 99.99.
	 * The next call gives 104.99, which is stored as 99.99 again. A value of exactly 100 is not
	 * capped.
	 */
	public void addProgress() {
		totalProgess += getTotalAdded();
		if (totalProgess > 100) {
			totalProgess = 99.99;
		}
		singleProgess += getSingleTimeAdded();
		if (singleProgess > 100) {
			singleProgess = 99.99;
		}
		
	}
	
	@Override
	public String toString() {// 进度
		// The result reads |--$delay(ms)$down(Mbps)$up(Mbps)$total(%)$single(%)|progress, with
		// both percentages formatted by UtilsMethod.decFormat.
		StringBuilder sb = new StringBuilder();
		sb.append("|");
		// delay
		sb.append("--");
		sb.append(DOLLAR);
		sb.append(getDelay());
		sb.append("(ms)");

		// downloadSpeed
		sb.append(DOLLAR);
		sb.append(getDownloadSpeed());
		sb.append("(Mbps)");

		// uploadSpeed
		sb.append(DOLLAR);
		sb.append(getUploadSpeed());
		sb.append("(Mbps)");
		
		// schedule total
		sb.append(DOLLAR);
		sb.append(UtilsMethod.decFormat.format(getTotalProgess()));
		sb.append("(%)");
		
		// schedule single
		sb.append(DOLLAR);
		sb.append(UtilsMethod.decFormat.format(getSingleProgess()));
		sb.append("(%)");
		
		sb.append("|");
		sb.append("progress");

		return sb.toString();
	}

}
