/*
 * Keeps one DetailReportInfo tied to a detail-report path and an abstract-report path, and turns
 * speed-test results into report entries, a stored summary and status lines in the TestFactory
 * result list. A run normally calls createTestReport first, then recordDetailReport for each
 * sample, then one of the recordAbstractReport overloads to close the summary. Both paths are read
 * at each call, so setters must run before the reports they affect. calculateSpeed fills a
 * SpeedModel that recordAbstractReport later formats. After release, every reporting method throws
 * because mDetail is null.
 */
package com.evrerel.speedtest;

import android.content.Context;

import com.evrerel.monitorlibrary.util.UtilsMethod;
import com.evrerel.speedtest.model.SignalPara;
import com.evrerel.speedtest.model.SpeedModel;
import com.evrerel.speedtest.model.TestSettings;
import com.evrerel.speedtest.test.DetailReportInfo;
import com.evrerel.speedtest.test.LanguageManager;
import com.evrerel.speedtest.test.SpeedTestReportHandler;
import com.evrerel.speedtest.test.TestFactory;
import com.evrerel.speedtest.util.NetworkUtil;
import com.evrerel.speedtest.util.StringUtil;

import java.util.Date;

public class SpeedtestUtil {
	
	private Context context;
	private DetailReportInfo mDetail;
	/**
	 * Both paths stay empty strings until a constructor or setter sets them.
	 */
	private String abstractReportPath = "";
	private String detailReportPath = "";

	private final static String DOLLAR = "$";

	public SpeedtestUtil(Context context) {
		this.context = context;
		mDetail = new DetailReportInfo(context);
	}
	
	public SpeedtestUtil (Context context, String detailReportPath, String abstractReportPath) {
		this(context);
		this.detailReportPath = detailReportPath;
		this.abstractReportPath = abstractReportPath;
	}
	
	public void setAbstractReportPath(String path) {
		abstractReportPath = path;
	}
	
	public void setDetailReportPath(String path) {
		detailReportPath = path;
	}

	/**
	 * The abstract report is created before the detail report.
	 */
	public void createTestReport(long time, String servier_ip, SignalPara sp) {
		createAbstractReport(time, servier_ip, sp);
		createDetailReport();
	}

	public void endTestReport(TestSettings testSettings) {
		recordAbstractReport(testSettings);
	}

	public void createDetailReport() {
		mDetail.createDetailReport(detailReportPath);
	}

	/**
	 * Each record is stamped with the current time, and the speed is converted to bytes by
	 * addSpeedUnitWithB.
	 */
	public void recordDetailReport(String currTestType, Double speed, SignalPara sp) {
		DetailReportInfo.detailRecord rec = mDetail.fillRecord(currTestType,
				UtilsMethod.sdFormat.format(new Date()), addSpeedUnitWithB(speed), sp);
		mDetail.addDetailReport(detailReportPath, rec);
	}
	
	public void recordDetailReport(String str){
		mDetail.addDetailReport(detailReportPath, str);
	}

	public void recordDetailReportByTestType(String testType) {
		mDetail.addDetailReportByTestType(detailReportPath, testType);
	}

	public void createAbstractReport(long time, String servier_ip, SignalPara sp) {
		mDetail.createAbstractReport(abstractReportPath, time, servier_ip, sp);
	}

	public void recordAbstractReport(TestSettings testSettings) {
		mDetail.flushAbstractRecord(abstractReportPath, testSettings);
	}

	/**
	 * Sequence: post a saving line, format the four speeds, fill the summary, insert it into the
	 * database, flush the abstract file, reset, post a saved line, then post the result text with
	 * its KPI suffix.
	 */
	public void recordAbstractReport(String currTestType,
			SpeedModel speedModel, TestSettings testSettings, SignalPara sp) {
		String savingData = LanguageManager.getInstance().getString(
				"savingData");
		TestFactory
				.getInstance()
				.addResInfo(
						UtilsMethod.getSimpleDateFormat3(System
								.currentTimeMillis())
								+ " "
								+ testSettings.getCurrentProtocol()
								+ " : "
								+ savingData);
		// Appending "ps" turns the Mb or Kb unit into Mbps or Kbps, for example "12.5Mb" becomes
		// "12.5Mbps".
		String avgDownload = addSpeedUnitWithb(speedModel.getAvgDownSpeed())
				+ "ps";
		String avgUp = addSpeedUnitWithb(speedModel.getAvgUpSpeed()) + "ps";
		String downMaxSpeed = addSpeedUnitWithb(speedModel.getMaxDownSpeed())
				+ "ps";
		String upMaxSpeed = addSpeedUnitWithb(speedModel.getMaxUpSpeed())
				+ "ps";

		mDetail.fillSummary(testSettings.getStartTestTime(),
				testSettings.getCurrentProtocol(), TestFactory.getInstance().getPingTime(), avgDownload,
				avgUp, downMaxSpeed, upMaxSpeed, sp);
		new SpeedTestReportHandler(context).insertSummary(testSettings.getCurrentProtocol(),
				StringUtil.removeMbps(avgDownload), StringUtil.removeMbps(avgUp),
				TestFactory.getInstance().getPingTime(), testSettings.getStartTestTime());
		mDetail.flushAbstractRecord(abstractReportPath);
		// 恢复状态
		mDetail.reset();

		String savedData = LanguageManager.getInstance().getString("savedData");
		TestFactory
				.getInstance()
				.addResInfo(
						UtilsMethod.getSimpleDateFormat3(System
								.currentTimeMillis())
								+ " "
								+ testSettings.getCurrentProtocol()
								+ " : "
								+ savedData);

		String resultInfo = LanguageManager.getInstance().getString(
				"resultInfo", testSettings.getCurrentProtocol(),
				testSettings.getServer_ip(), TestFactory.getInstance().getPingTime(), avgDownload, avgUp)
				+ getKpiString(testSettings.getStartTestTime(), speedModel);
		// The case name header in angle brackets is added only when the result list does not
		// already contain that name.
		if (!TestFactory.getInstance().getResList()
				.contains(testSettings.getCaseName())) {
			resultInfo = "<" + testSettings.getCaseName() + ">\n" + resultInfo;
		}
		TestFactory.getInstance().addResInfo(resultInfo);
	}
	
	/**
	 * Builds "|<seconds>(s)$<ping>(ms)$<avgDown>(Mbps)$<avgUp>(Mbps)$success|kpi". For example, a
	 * start 65,999 ms ago with a 40 ms ping gives "|65(s)$40(ms)$...". The averages are always
	 * labelled Mbps here, whatever the network.
	 */
	private String getKpiString (long startTime, SpeedModel speedModel) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("|");
		sBuilder.append((System.currentTimeMillis() - startTime) / 1000).append("(s)").append(DOLLAR);
		sBuilder.append(TestFactory.getInstance().getPingTime()).append("(ms)").append(DOLLAR);
		sBuilder.append(UtilsMethod.decFormat2.format(speedModel.getAvgDownSpeed())).append("(Mbps)").append(DOLLAR);
		sBuilder.append(UtilsMethod.decFormat2.format(speedModel.getAvgUpSpeed())).append("(Mbps)").append(DOLLAR);
		// Any ping time above zero counts as success, and zero or below counts as fail.
		if(TestFactory.getInstance().getPingTime() > 0){
			sBuilder.append("success");
		}else{
			sBuilder.append("fail");
		}
		sBuilder.append("|kpi");
		return sBuilder.toString();
	}

	public String addSpeedUnitWithb(Double speed) {
		return addSpeedUnit(speed, "Mb", "Kb");
	}

	private String addSpeedUnitWithB(Double speed) {
		// A null speed throws on unboxing.
		return addSpeedUnit(speed / 8, "MB", "KB");
	}

	// The average is totalSpeed over the totalRecordTime samples it sums, or 0 when none was summed
	public SpeedModel calculateSpeed(double maxSpeed, double totalSpeed,
			long totalRecordTime, String currTestType, SpeedModel speedModel) {
		// For example, a total of 700 over 7 samples gives an average of 100; a count of 0 or below
		// (a run too short to sum a sample) gives 0.
		double avgSpeed = totalRecordTime > 0 ? totalSpeed / totalRecordTime : 0;

		// When the average is effectively zero, the maximum is forced to match it. A run that
		// averaged 0 therefore reports a maximum of 0, even if a peak was passed in.
		if (avgSpeed < 0.000001) {
			maxSpeed = avgSpeed;
		}

		// A test type that is neither a down nor an up type returns the model unchanged.
		if (isDownTest(currTestType)) {
			speedModel.setMaxDownSpeed(maxSpeed);
			speedModel.setAvgDownSpeed(avgSpeed);
		} else if (isUpTest(currTestType)) {
			speedModel.setMaxUpSpeed(maxSpeed);
			speedModel.setAvgUpSpeed(avgSpeed);
		}

		return speedModel;
	}

	/**
	 * Returns the download and upload type names for a protocol, ignoring case. UDP only fills the
	 * first slot, and an unknown protocol leaves both slots null.
	 */
	public String[] getTestType(String protocol) {
		String[] types = new String[2];
		if (protocol.toUpperCase().equals("HTTP")) {
			types[0] = "HTTP_DOWN";
			types[1] = "HTTP_UP";
		} else if (protocol.toUpperCase().equals("TCP")) {
			types[0] = "TCP_DOWN";
			types[1] = "TCP_UP";
		} else if (protocol.toUpperCase().equals("UDP")) {
			types[0] = "UDP_DOWN";
		}
		return types;
	}

	private String addSpeedUnit(Double speed, String mbStr, String kbStr) {
		String speedUnit = mbStr;
		// Only LTE and WIFI keep the megabit unit. Any other network reports in kilo units, so a
		// value of 1.5 becomes 1536 before formatting.
		if (!NetworkUtil.getcurrentNetwork(context).equals("LTE")
				&& !NetworkUtil.getcurrentNetwork(context).equals("WIFI")) {
			speedUnit = kbStr;
			speed *= 1024;
		}

		return UtilsMethod.decFormat2.format(speed) + speedUnit;
	}

	private boolean isDownTest(String currTestType) {
		return "HTTP_DOWN".equals(currTestType)
				|| "TCP_DOWN".equals(currTestType)
				|| "UDP_DOWN".equals(currTestType);
	}

	private boolean isUpTest(String currTestType) {
		return "HTTP_UP".equals(currTestType)
				|| "TCP_UP".equals(currTestType);
	}

	public void release() {
		context = null;
		if(mDetail!=null){
			mDetail.release();
			mDetail = null;
		}
	}

}
