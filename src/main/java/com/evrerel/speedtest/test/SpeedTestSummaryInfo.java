/*
 * Carries one row of the summary table, with getTime turning the stored epoch milliseconds into
 * text through UtilsMethod.sdFormat1.
 */
package com.evrerel.speedtest.test;

import com.evrerel.monitorlibrary.util.UtilsMethod;

import java.util.Date;

public class SpeedTestSummaryInfo {
	
	public String network;
	public long time;
	public String protocol;
	public String down_rate;
	public String up_rate;
	public double delay;
	
	public String getTime(){
		Date d = new Date(time);
		return UtilsMethod.sdFormat1.format(d);
	}

}
