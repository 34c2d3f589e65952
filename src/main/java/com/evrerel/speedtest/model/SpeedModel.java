/*
 * Holds the current, maximum and average speed for upload and download, plus one instant speed, as
 * seven doubles that start at zero. Nothing here computes them: callers set each value, and clear
 * returns all seven to zero.
 */
package com.evrerel.speedtest.model;

/**
 * 网络速率
 */
public class SpeedModel {
	/**
	 * No unit is fixed here; each setter stores whatever number the caller passes.
	 */
	private double upSpeed = 0.0;
	private double maxUpSpeed = 0.0;
	private double avgUpSpeed = 0.0;
	private double downSpeed = 0.0;
	private double maxDownSpeed = 0.0;
	private double avgDownSpeed = 0.0;
	private double instantSpeed = 0.0;

	/**
	 * Resets the maxima and averages too, so a new measurement starts from the same state as a
	 * freshly built object.
	 */
	public void clear() {
		setUpSpeed(0.0);
		setMaxUpSpeed(0.0);
		setAvgUpSpeed(0.0);
		setDownSpeed(0.0);
		setMaxDownSpeed(0.0);
		setAvgDownSpeed(0.0);
		setInstantSpeed(0.0);
	}

	public double getAvgDownSpeed() {
		return avgDownSpeed;
	}

	public double getAvgUpSpeed() {
		return avgUpSpeed;
	}

	public double getDownSpeed() {
		return downSpeed;
	}

	public double getInstantSpeed() {
		return instantSpeed;
	}

	public double getMaxDownSpeed() {
		return maxDownSpeed;
	}

	public double getMaxUpSpeed() {
		return maxUpSpeed;
	}

	public double getUpSpeed() {
		return upSpeed;
	}

	public void setAvgDownSpeed(double avgDownSpeed) {
		this.avgDownSpeed = avgDownSpeed;
	}

	public void setAvgUpSpeed(double avgUpSpeed) {
		this.avgUpSpeed = avgUpSpeed;
	}

	public void setDownSpeed(double downSpeed) {
		this.downSpeed = downSpeed;
	}

	public void setInstantSpeed(double instantSpeed) {
		this.instantSpeed = instantSpeed;
	}

	public void setMaxDownSpeed(double maxDownSpeed) {
		this.maxDownSpeed = maxDownSpeed;
	}

	public void setMaxUpSpeed(double maxUpSpeed) {
		this.maxUpSpeed = maxUpSpeed;
	}

	public void setUpSpeed(double upSpeed) {
		this.upSpeed = upSpeed;
	}
}
