/*
 * Records one speed-test result: it fills a SpeedTestSummaryInfo from the caller's values, tags it
 * with the current network type and writes it through the shared ReportDB.
 */
package com.evrerel.speedtest.test;

import android.content.Context;

import com.evrerel.monitorlibrary.util.UtilsMethod;
import com.evrerel.speedtest.util.NetworkUtil;

public class SpeedTestReportHandler {

	private Context mContext;
	private String tag = "reportHandler";
	
	public SpeedTestReportHandler(Context context){
		mContext = context;
	}
	
	public void insertSummary(String protocol,String down_rate,String up_rate,double delay,long time){
		SpeedTestSummaryInfo info = new SpeedTestSummaryInfo();
		info.delay = delay;
		info.down_rate = down_rate;
		info.up_rate = up_rate;
		info.protocol = protocol;
		info.time = time;
		
		
		String network = NetworkUtil.getcurrentNetwork(mContext);
		// When the connection is not WIFI, the label is replaced by the radio network type from
		// UtilsMethod.
		if (!network.equals("WIFI")) {
			network = UtilsMethod.getRadioNetworkType(mContext);
		}
		info.network = network;
		
		OTSLog.e(tag, "delay="+delay+" down="+down_rate+" up="+up_rate+" protocol="+protocol+" time="+time+" network"+info.network);
		ReportDB.getInstance(mContext).insertToReportInfo(info);
	}
}
