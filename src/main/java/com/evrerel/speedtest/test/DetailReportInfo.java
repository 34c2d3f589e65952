/*
 * Collects an Android speed test's results in memory and writes them as comma-separated,
 * GB2312-encoded report files. fillHeader captures device, connection and signal state in one
 * header object. fillSummary appends one summary per test, and fillRecord files each sample row in
 * the list whose name matches its test type. The abstract report is started once by
 * createAbstractReport and extended by the flushAbstractRecord overloads. The detail report grows
 * by a heading from addDetailReportByTestType followed by rows from addDetailReport, and each
 * writer opens and closes its own stream within the call. reset empties the lists for another run,
 * while release drops them for good.
 */
package com.evrerel.speedtest.test;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.evrerel.monitorlibrary.util.UtilsMethod;
import com.evrerel.speedtest.model.SignalPara;
import com.evrerel.speedtest.model.TestSettings;
import com.evrerel.speedtest.util.NetworkUtil;
import com.evrerel.speedtest.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DetailReportInfo {
	/**
	 * Source of the system services behind the Wi-Fi, network type, APN and IMSI lookups; release
	 * sets it to null.
	 */
	private Context mcontext;
	/**
	 * Filled by fillHeader and read by createAbstractReport and by the network column of
	 * flushAbstractRecord(String).
	 */
	public header mheader;
	/**
	 * One list per test type, filled by fillRecord; no method of this class reads them back,
	 * because rows reach the file through addDetailReport instead.
	 */
	public List<detailRecord> mrecHttpD;
	public List<detailRecord> mrecHttpU;
	public List<detailRecord> mrecTcpD;
	public List<detailRecord> mrecTcpU;
	public List<detailRecord> mrecUdpD;
	/**
	 * Summaries in the order they were filled; both writers that use it read index 0 only, so
	 * later entries stay in memory until reset or release.
	 */
	public List<abstractSummary> abstractSummaryList;

	/**
	 * Leaves the context, lists and header null, so reset, the fill methods and the list-reading
	 * writers throw NullPointerException on an object built this way.
	 */
	public DetailReportInfo() {

	}

	/**
	 * Allocates empty lists and a header holding its field defaults; the context is only stored
	 * here and used by later lookups.
	 */
	public DetailReportInfo(Context context) // 实例化
	{
		mcontext = context;
		abstractSummaryList = new ArrayList<abstractSummary>();
		mrecHttpD = new ArrayList<detailRecord>();
		mrecHttpU = new ArrayList<detailRecord>();
		mrecTcpD = new ArrayList<detailRecord>();
		mrecTcpU = new ArrayList<detailRecord>();
		mrecUdpD = new ArrayList<detailRecord>();
		mheader = new header();
	}

	/**
	 * Empties the lists but keeps the header and context, so the object can serve another run;
	 * header values persist until the next fillHeader overwrites them.
	 */
	public void reset() {
		abstractSummaryList.clear();
		mrecHttpD.clear();
		mrecHttpU.clear();
		mrecTcpD.clear();
		mrecTcpU.clear();
		mrecUdpD.clear();
	}

	/**
	 * Filled once per report by fillHeader; the sinr and standard fields have no initializer, so
	 * before that call they are null and string concatenation would print them as null.
	 */
	public class header { // 头类
		public String time = "";
		public String model = "";
		public String firmware = "";
		public String gpsCoordinate = "";
		public String gpsSpeed = "";
		public String network = "";
		public String network_name = "CMCC/CMNET";
		public String server = "";
		public String localIp = "";
		public String publicIp = "";
		public String macAddr = "";
		public String cell1 = "";
		public String cell2 = "";
		public String rssi1 = ""; // net1signal
		public String rssi2 = ""; // net2signal
		public String net1sinr;
		public String net2sinr;
		public String net1standard;
		public String net2standard;
		public String wifiSignalStrength = "";
		public String mnc = "";
		public String apn = "";
	}

	/**
	 * One test's result row; fillSummary sets every field, passing rates and signal values through
	 * StringUtil helpers before storing them.
	 */
	public class abstractSummary { // 抽要类
		public String time = "";
		public String network = "";
		public String protocol = "";
		public String delay = "";
		public String down_rate = "";
		public String up_rate = "";
		public String upMax = "";
		public String downMax = "";
		public String gpsCoordinate = "";
		public String gpsSpeed = "";
		public String cell1 = "";
		public String cell2 = "";
		public String rssi1 = "";
		public String rssi2 = "";
		public String net1standard;
		public String net1sinr;
		public String net2standard;
		public String net2sinr;
		public String wifiSignalStrength;

		@Override
		public String toString() {
			return "abstractSummary [time=" + time + ", network=" + network
					+ ", protocol=" + protocol + ", delay=" + delay
					+ ", down_rate=" + down_rate + ", up_rate=" + up_rate
					+ ", upMax=" + upMax + ", downMax=" + downMax
					+ ", gpsCoordinate=" + gpsCoordinate + ", gpsSpeed="
					+ gpsSpeed + ", cell1=" + cell1 + ", cell2=" + cell2
					+ ", rssi1=" + rssi1 + ", rssi2=" + rssi2
					+ ", net1standard=" + net1standard + ", net1sinr="
					+ net1sinr + ", net2standard=" + net2standard
					+ ", net2sinr=" + net2sinr + ", wifiSignalStrength="
					+ wifiSignalStrength + "]";
		}

	}

	/**
	 * One sample row; fillRecord stores the signal values exactly as SignalPara returns them,
	 * without the StringUtil handling applied to the header and summaries.
	 */
	public class detailRecord { // 详细记录类
		public String time;
		public String data;
		public String gpsCoordinate;
		public String gpsSpeed;
		public String cell1 = "";
		public String cell2 = "";
		public String rssi1 = "";
		public String rssi2 = "";
		public String net1sinr;
		public String net2sinr;
		public String net1standard;
		public String net2standard;
		public String wifiSignalStrength;
		/**
		 * Package-private and left out of the row written by flushDetailRecord; its only role is
		 * choosing the list in fillRecord.
		 */
		String currTestType;
	}

	/**
	 * Overwrites the header from build data, the Wi-Fi connection, the current network and the
	 * given signal snapshot; time is epoch milliseconds formatted with UtilsMethod.sdFormat.
	 */
	public void fillHeader(long time, String servier_ip, SignalPara sp) { // 填充头的信息
		mheader.model = Build.MODEL;

		WifiManager wifi = (WifiManager) mcontext
				.getSystemService(Context.WIFI_SERVICE);
		if (null != wifi) {
			WifiInfo info = wifi.getConnectionInfo();
			// When the Wi-Fi service or its connection info is missing, macAddr and network_name
			// keep their earlier values, initially the field defaults.
			if (null != info) {
				String macAddr = info.getMacAddress();
				mheader.macAddr = macAddr;
				String network_name = info.getSSID();
				mheader.network_name = network_name;
			}
		}

		mheader.time = UtilsMethod.sdFormat.format(new Date(time));
		mheader.network = NetworkUtil
				.getCurrentNetworkUseMethoddispatchNetWorkTypes(mcontext);
		mheader.localIp = UtilsMethod.getLocalIP();
		mheader.publicIp = UtilsMethod
				.getExternalIP(TestSettings.OTSCloudServer);
		mheader.firmware = Build.VERSION.RELEASE;
		mheader.server = servier_ip;
		// With no GPS interface set in TestSettings both GPS fields become the placeholder --, the
		// same rule fillSummary and fillRecord apply.
		mheader.gpsCoordinate = (TestSettings.utilInterfaceMethod == null) ? "--"
				: TestSettings.utilInterfaceMethod.getGpsCoordinate();
		mheader.gpsSpeed = (TestSettings.utilInterfaceMethod == null) ? "--"
				: TestSettings.utilInterfaceMethod.getGPSSpeedInfo();

		mheader.cell1 = sp.getCell1();
		mheader.cell2 = sp.getCell2();
		mheader.net1standard = StringUtil.na_Unknown2Line(sp.getNet1standard());
		mheader.net2standard = StringUtil.na_Unknown2Line(sp.getNet2standard());
		mheader.rssi1 = StringUtil.removeDbm(StringUtil
				.na_Unknown2Line(sp.getRssi1()));
		mheader.rssi2 = StringUtil.removeDbm(StringUtil
				.na_Unknown2Line(sp.getRssi2()));

		mheader.net1sinr = StringUtil.removeDb(StringUtil
				.na_Unknown2Line(sp.getSinr1()));
		mheader.net2sinr = StringUtil.removeDb(StringUtil
				.na_Unknown2Line(sp.getSinr2()));
		mheader.wifiSignalStrength = StringUtil.removeDbm(UtilsMethod
				.getwifiSingal(mcontext));

		String apn = UtilsMethod.getCurrentAPN(mcontext);
		// A null APN is stored as N/A so the header row never prints the text null.
		mheader.apn = apn == null ? "N/A" : apn;

		mheader.mnc = UtilsMethod.getMNCByIMSI(UtilsMethod.getIMSI(mcontext),
				"--");
	}

	/**
	 * Builds one summary from the given measurements plus the current network, GPS and signal
	 * state and appends it to abstractSummaryList; no file is touched here.
	 */
	public void fillSummary(long time, String protocol, double delay,
			String down_rate, String up_rate, String downMax, String upMax,
			SignalPara sp) { // 填充抽要
		abstractSummary summ = new abstractSummary();

		summ.time = UtilsMethod.sdFormat.format(new Date(time));
		summ.network = NetworkUtil
				.getCurrentNetworkUseMethoddispatchNetWorkTypes(mcontext);
		// The int cast truncates toward zero before the number becomes text, so 45.9 gives 45 and
		// -1.7 gives -1.
		summ.delay = (int) delay + "";
		summ.down_rate = StringUtil.removeMbps(down_rate);
		summ.up_rate = StringUtil.removeMbps(up_rate);
		summ.downMax = StringUtil.removeMbps(downMax);
		summ.upMax = StringUtil.removeMbps(upMax);
		summ.protocol = protocol;
		summ.gpsCoordinate = (TestSettings.utilInterfaceMethod == null) ? "--"
				: TestSettings.utilInterfaceMethod.getGpsCoordinate();
		summ.gpsSpeed = (TestSettings.utilInterfaceMethod == null) ? "--"
				: TestSettings.utilInterfaceMethod.getGPSSpeedInfo();

		summ.cell1 = sp.getCell1();
		summ.cell2 = sp.getCell2();
		summ.net1standard = StringUtil.na_Unknown2Line(sp.getNet1standard());
		summ.net2standard = StringUtil.na_Unknown2Line(sp.getNet2standard());
		summ.rssi1 = StringUtil.removeDbm(StringUtil.na_Unknown2Line(sp
				.getRssi1()));
		summ.rssi2 = StringUtil.removeDbm(StringUtil.na_Unknown2Line(sp
				.getRssi2()));
		summ.net1sinr = StringUtil
				.removeDb(StringUtil.na_Unknown2Line(sp.getSinr1()));
		summ.net2sinr = StringUtil
				.removeDb(StringUtil.na_Unknown2Line(sp.getSinr2()));
		summ.wifiSignalStrength = StringUtil.removeDbm(UtilsMethod
				.getwifiSingal(mcontext));
		abstractSummaryList.add(summ);
	}

	/**
	 * Builds a sample row from the arguments and the current GPS and signal state, files it by
	 * type and returns it so the caller can hand it to addDetailReport.
	 */
	public detailRecord fillRecord(String currTestType, String time,
			String speed, SignalPara sp) {// 填充详细记录
		detailRecord detailRec = new detailRecord();

		detailRec.currTestType = currTestType;
		detailRec.data = speed;
		detailRec.time = time;

		detailRec.gpsCoordinate = (TestSettings.utilInterfaceMethod == null) ? "--"
				: TestSettings.utilInterfaceMethod.getGpsCoordinate();
		detailRec.gpsSpeed = (TestSettings.utilInterfaceMethod == null) ? "--"
				: TestSettings.utilInterfaceMethod.getGPSSpeedInfo();
		detailRec.cell1 = sp.getCell1();
		detailRec.cell2 = sp.getCell2();
		detailRec.net1standard = sp.getNet1standard();
		detailRec.net2standard = sp.getNet2standard();
		detailRec.rssi1 = sp.getRssi1();
		detailRec.rssi2 = sp.getRssi2();
		detailRec.net1sinr = sp.getSinr1();
		detailRec.net2sinr = sp.getSinr2();
		detailRec.wifiSignalStrength = UtilsMethod.getwifiSingal(mcontext);

		// Matching is exact and case-sensitive: TCP_DOWN goes to mrecTcpD, while a null type, an
		// unknown type or HTTP_DOWN_2 is returned but kept in no list. At most one branch matches,
		// since the five literals differ.
		if ("HTTP_DOWN".equals(currTestType)) {
			mrecHttpD.add(detailRec);
		}
		if ("HTTP_UP".equals(currTestType)) {
			mrecHttpU.add(detailRec);
		}
		if ("TCP_UP".equals(currTestType)) {
			mrecTcpU.add(detailRec);
		}
		if ("TCP_DOWN".equals(currTestType)) {
			mrecTcpD.add(detailRec);
		}
		if ("UDP_DOWN".equals(currTestType)) {
			mrecUdpD.add(detailRec);
		}

		return detailRec;
	}

	/**
	 * Encodes the text as GB2312 and writes every resulting byte; characters GB2312 cannot map
	 * become the encoder's replacement byte. Encoding or write errors are printed and swallowed,
	 * so callers continue and the report may be left partial.
	 */
	private void gb2312Write(String str, FileOutputStream fp) {
		try {
			fp.write(str.getBytes("GB2312"), 0, str.getBytes("GB2312").length);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 创建抽要报告
	public String createAbstractReport(String abstractReportPath, long time,
			String servier_ip, SignalPara sp) {
		// The header is refreshed on every call, even when the file already exists and nothing
		// gets written.
		fillHeader(time, servier_ip, sp);
		File target = new File(abstractReportPath);
		// The report is written only once: an existing file is left untouched and its path is
		// returned as if it had been created, so later data has to go through the
		// flushAbstractRecord overloads.
		if (!target.exists()) {
			FileOutputStream fp = null;
			try {
				// For a bare file name getParent returns null and new File(null) throws
				// NullPointerException; the catch below absorbs it and nothing is written, so the
				// path needs a directory part.
				File mFile = new File(abstractReportPath);
				File fileExists = new File(mFile.getParent());
				if (!fileExists.exists()) {
					fileExists.mkdirs();
				}

				// Opened without append; since the file was just found absent, this creates it.
				fp = new FileOutputStream(abstractReportPath, false);
				// Each header line is a localized label, a comma and the value, ending in CRLF,
				// and a blank line closes the block; labels are read from LanguageManager when the
				// report is written, so they follow the language active at that moment.
				String testTimeStr = LanguageManager.getInstance().getString("testTime");
				String deviceModelStr = LanguageManager.getInstance().getString("deviceModel");
				String OSVersionStr = LanguageManager.getInstance().getString("OSVersion");
				String testGPSStr = LanguageManager.getInstance().getString("testGPS");
				String testGPSSpeedStr = LanguageManager.getInstance().getString("testGPSSpeed");
				String nwTypeStr = LanguageManager.getInstance().getString("nwType");
				String nwNameStr = LanguageManager.getInstance().getString("nwName");
				String serverNameStr = LanguageManager.getInstance().getString("serverName");
				String internalAddrStr = LanguageManager.getInstance().getString("internalAddr");
				String externalAddrStr = LanguageManager.getInstance().getString("externalAddr");
				String macAddrStr = LanguageManager.getInstance().getString("macAddr");
				String wl1xqxxStr = LanguageManager.getInstance().getString("wl1xqxx");
				String wl2xqxxStr = LanguageManager.getInstance().getString("wl2xqxx");
				String wl1wlzsStr = LanguageManager.getInstance().getString("wl1wlzs");
				String wl1xhqdStr = LanguageManager.getInstance().getString("wl1xhqd");
				String wl1sinrStr = LanguageManager.getInstance().getString("wl1sinr");
				String wl2wlzsStr = LanguageManager.getInstance().getString("wl2wlzs");
				String wl2xhqdStr = LanguageManager.getInstance().getString("wl2xhqd");
				String wl2sinrStr = LanguageManager.getInstance().getString("wl2sinr");
				String wifiSignalStrengthStr = LanguageManager.getInstance().getString("wifiSignalStrength");
				String apnStr = LanguageManager.getInstance().getString("apn");
				String mncStr = LanguageManager.getInstance().getString("mnc");
				// The version row joins TestSettings.OTS_VERSIONNAME and logVersion with no
				// separator between them.
				String logversionStr = LanguageManager.getInstance().getString("logversion");
				String abstractReportheader = testTimeStr + "," + mheader.time
						+ "\r\n" + deviceModelStr + "," + mheader.model + "\r\n"
						+ OSVersionStr + "," + mheader.firmware
						+ "\r\n" + testGPSStr + "," + mheader.gpsCoordinate
						+ "\r\n" + testGPSSpeedStr + "," + mheader.gpsSpeed
						+ "\r\n" + nwTypeStr + "," + mheader.network
						+ "\r\n" + nwNameStr + "," + mheader.network_name
						+ "\r\n" + serverNameStr + "," + mheader.server
						+ "\r\n" + internalAddrStr + "," + mheader.localIp
						+ "\r\n" + externalAddrStr + "," + mheader.publicIp
						+ "\r\n" + macAddrStr + "," + mheader.macAddr
						+ "\r\n" + wl1xqxxStr + "," + mheader.cell1
						+ "\r\n" + wl2xqxxStr + "," + mheader.cell2
						+ "\r\n" + wl1wlzsStr + "," + mheader.net1standard
						+ "\r\n" + wl1xhqdStr + "," + mheader.rssi1
						+ "\r\n" + wl1sinrStr + "," + mheader.net1sinr
						+ "\r\n" + wl2wlzsStr + "," + mheader.net2standard
						+ "\r\n" + wl2xhqdStr + "," + mheader.rssi2
						+ "\r\n" + wl2sinrStr + "," + mheader.net2sinr
						+ "\r\n" + wifiSignalStrengthStr + ","
						+ mheader.wifiSignalStrength + "\r\n" 
						+ logversionStr + "," + TestSettings.OTS_VERSIONNAME + TestSettings.logVersion
						+ "\r\n" + apnStr + "," + mheader.apn + "\r\n"
						+ mncStr + "," + mheader.mnc + "\r\n\r\n";
				gb2312Write(abstractReportheader, fp);

				// Only the first summary is written, with no network column, unlike the row
				// written by flushAbstractRecord(String).
				if (abstractSummaryList.size() > 0) { // 只写入第一条摘要
					String abstractReportTitle = LanguageManager.getInstance().getString("abstractReportTitle");
					gb2312Write(abstractReportTitle + "\r\n", fp);
					abstractSummary summ = abstractSummaryList.get(0);
					StringBuilder sb = new StringBuilder();
					// This 16-column row also leaves out downMax and upMax, which
					// flushAbstractRecord(String) writes after up_rate.
					sb.append(summ.time + "," + summ.protocol + "," + summ.delay + ","
							+ summ.down_rate + "," + summ.up_rate + ","
							+ summ.gpsCoordinate + "," + summ.gpsSpeed + ","
							+ summ.cell1 + "," + summ.cell2 + ","
							+ summ.net1standard + "," + summ.rssi1 + ","
							+ summ.net1sinr + "," + summ.net2standard + ","
							+ summ.rssi2 + "," + summ.net2sinr + ","
							+ summ.wifiSignalStrength + "\r\n\r\n");
					String summary = sb.toString();
					gb2312Write(summary, fp);
				}

			} catch (Exception e) {
				// 忽略写入错误
			} finally {
				// Any exception, including a failed open, is swallowed and the path is still
				// returned, so the result does not show whether the file was written.
				if (fp != null) {
					try {
						fp.flush();
					} catch (IOException e1) {
					}

					try {
						fp.close();
					} catch (IOException e1) {
					}
				}
			}
		}

		return abstractReportPath;
	}

	// 创建细节报告文件
	public String createDetailReport(String detailReportPath) {
		FileOutputStream fp = null;
		try {
			// Append mode creates a missing file and never truncates an existing one, so this only
			// makes sure the directory and file exist and leaves any earlier rows intact.
			File mFile = new File(detailReportPath);
			// A path with no directory part makes getParent null and new File(null) throw
			// NullPointerException, which escapes because only FileNotFoundException is caught;
			// the same holds for the other appending writers that create directories.
			File fileExists = new File(mFile.getParent());
			if (!fileExists.exists()) {
				fileExists.mkdirs();
			}

			fp = new FileOutputStream(detailReportPath, true);
			StringBuilder sb = new StringBuilder();
			sb.append("");

			gb2312Write(sb.toString(), fp);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fp != null) {
				try {
					fp.flush();
					fp.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			}
		}
		return detailReportPath;

	}

	public String addDetailReportByTestType(String detailReportPath,
			String currentTestType) {
		FileOutputStream fp = null;
		try {
			File mFile = new File(detailReportPath);
			File fileExists = new File(mFile.getParent());
			if (!fileExists.exists()) {
				fileExists.mkdirs();
			}

			fp = new FileOutputStream(detailReportPath, true);

			StringBuilder sb = new StringBuilder();
			String upTestTime = LanguageManager.getInstance().getString("upTestTime");
			String downTestTime = LanguageManager.getInstance().getString("downTestTime");
			// contains is used here, not equals as in fillRecord, so a type carrying extra text
			// such as HTTP_UP_2 still gets a label, and an unmatched type is written as given. For
			// example, TCP_UP becomes TCP followed by the localized upload-time label. A null type
			// throws NullPointerException, which is not caught.
			if (currentTestType.contains("HTTP_UP")) {
				currentTestType = "HTTP" + upTestTime;
			} else if (currentTestType.contains("HTTP_DOWN")) {
				currentTestType = "HTTP" + downTestTime;
			} else if (currentTestType.contains("TCP_UP")) {
				currentTestType = "TCP" + upTestTime;
			} else if (currentTestType.contains("TCP_DOWN")) {
				currentTestType = "TCP" + downTestTime;
			} else if (currentTestType.contains("UDP_DOWN")) {
				currentTestType = "UDP" + downTestTime;
			}
			String detailReportItem = LanguageManager.getInstance().getString("detailReportItem");
			// Appends one heading line, the type label, a comma and the localized column names, so
			// the rows added afterwards by addDetailReport fall under it.
			sb.append(currentTestType + "," + detailReportItem + "\r\n");
			gb2312Write(sb.toString(), fp);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fp != null) {
				try {
					fp.flush();
					fp.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			}
		}
		return detailReportPath;
	}

	/**
	 * Opens, appends one record row and closes the file on every call, so rows reach the file one
	 * at a time rather than being held in a stream. A file that cannot be opened gets no row.
	 */
	public void addDetailReport(String reportName, detailRecord detailRec) {
		FileOutputStream fp = null;
		try {
			// Unlike the other writers this creates no directories: if the parent is missing the
			// open fails and the row is dropped, so for a new directory createDetailReport or
			// addDetailReportByTestType has to run first.
			fp = new FileOutputStream(reportName, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		flushDetailRecord(detailRec, fp);

		// Flush and close failures are ignored, so a row lost while closing is not reported to the
		// caller.
		if (fp != null) {
			try {
				fp.flush();
			} catch (IOException e1) {
			}

			try {
				fp.close();
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * Writes the string as given, adding no separator or line ending, so the caller supplies the
	 * CRLF; it follows the same open, write and close cycle and the same directory rule as the
	 * record overload.
	 */
	public void addDetailReport(String reportName, String str) {
		FileOutputStream fp = null;
		try {
			fp = new FileOutputStream(reportName, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		flushDetailRecord(str, fp);

		if (fp != null) {
			try {
				fp.flush();
			} catch (IOException e1) {
			}

			try {
				fp.close();
			} catch (IOException e1) {
			}
		}
	}

	private void flushDetailRecord(String str, FileOutputStream writer) {
		gb2312Write(str, writer);
	}

	/**
	 * Builds 13 comma-separated columns ending in CRLF to sit under the heading from
	 * addDetailReportByTestType; fields never set, such as gpsCoordinate on a hand-built record,
	 * print as null.
	 */
	private void flushDetailRecord(detailRecord detailRec,
			FileOutputStream writer) {
		String sb = "";
		sb = sb + detailRec.time + "," + detailRec.data + ","
				+ detailRec.gpsCoordinate + "," + detailRec.gpsSpeed + ","
				+ detailRec.cell1 + "," + detailRec.cell2 + ","
				+ detailRec.net1standard + "," + detailRec.rssi1 + ","
				+ detailRec.net1sinr + "," + detailRec.net2standard + ","
				+ detailRec.rssi2 + "," + detailRec.net2sinr + ","
				+ detailRec.wifiSignalStrength + "\r\n";
		gb2312Write(sb, writer);
	}

	/**
	 * Appends the summary section: a localized title line, then the first summary as 19 columns
	 * followed by a blank line. The network column comes from mheader, so it stays empty until
	 * fillHeader has run; after release the title is written and then the null list throws
	 * NullPointerException.
	 */
	public void flushAbstractRecord(String abstractReportPath) {
		FileOutputStream fp = null;
		try {
			File mFile = new File(abstractReportPath);
			File fileExists = new File(mFile.getParent());
			if (!fileExists.exists()) {
				fileExists.mkdirs();
			}

			fp = new FileOutputStream(abstractReportPath, true);
			String abstractReportTitle = LanguageManager.getInstance().getString("test_time_net_style_and_so_on");
			gb2312Write(abstractReportTitle + "\r\n", fp);
			if (abstractSummaryList.size() > 0) { // 只写入第一条摘要
				abstractSummary summ = abstractSummaryList.get(0);
				StringBuilder sb = new StringBuilder();
				sb.append(summ.time + "," + mheader.network + ","
						+ summ.protocol + "," + summ.delay + ","
						+ summ.down_rate + "," + summ.up_rate + ","
						+ summ.downMax + "," + summ.upMax + ","
						+ summ.gpsCoordinate + "," + summ.gpsSpeed + ","
						+ summ.cell1 + "," + summ.cell2 + ","
						+ summ.net1standard + "," + summ.rssi1 + ","
						+ summ.net1sinr + "," + summ.net2standard + ","
						+ summ.rssi2 + "," + summ.net2sinr + ","
						+ summ.wifiSignalStrength + "\r\n\r\n");
				String summary = sb.toString();
				OTSLog.e("123456", "summ=" + summ.toString());
				OTSLog.e("123456", "summary=" + summary);
				gb2312Write(summary, fp);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fp != null) {
				try {
					fp.flush();
				} catch (IOException e1) {
				}

				try {
					fp.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Appends a Test Scenario block of eight label,value rows read from testSettings, closed by a
	 * blank line; the labels are fetched before the file is opened.
	 */
	public void flushAbstractRecord(String abstractReportPath,
			TestSettings testSettings) {
		FileOutputStream fp = null;
		try {
			File mFile = new File(abstractReportPath);
			File fileExists = new File(mFile.getParent());
			if (!fileExists.exists()) {
				fileExists.mkdirs();
			}
			String protocolTypeStr = LanguageManager.getInstance().getString("protocolType");
			String buffereAreaStr = LanguageManager.getInstance().getString("buffereArea");
			String upThreadCountStr = LanguageManager.getInstance().getString("upThreadCount");
			String downThreadCountStr = LanguageManager.getInstance().getString("downThreadCount");
			String upExecTimeStr = LanguageManager.getInstance().getString("upExecTime");
			String downExecTimeStr = LanguageManager.getInstance().getString("downExecTime");
			String serverAddrStr = LanguageManager.getInstance().getString("serverAddr");
			String execTimesStr = LanguageManager.getInstance().getString("execTimes");
			fp = new FileOutputStream(abstractReportPath, true);
			// The upload and download duration rows both print getExecuteTime4Each, one shared
			// value for the two directions.
			gb2312Write("--- Test Scenario ---\r\n" + protocolTypeStr + "," + testSettings.getCurrentProtocol()
						+ "\r\n" + buffereAreaStr + "," + testSettings.getPackageSize() + "\r\n" + upThreadCountStr
						+ "," + testSettings.getUpThreadNum() + "\r\n" + downThreadCountStr + ","
						+ testSettings.getDownThreadNum() + "\r\n" + upExecTimeStr + "," 
						+ testSettings.getExecuteTime4Each() + "\r\n" + downExecTimeStr + ","
						+ testSettings.getExecuteTime4Each() + "\r\n" + serverAddrStr + "," + testSettings.getServer_ip()
						+ "\r\n" + execTimesStr + "," + testSettings.getRunTimes() + "\r\n\r\n",
					fp);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fp != null) {
				try {
					fp.flush();
				} catch (IOException e1) {
				}

				try {
					fp.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Appends the string unchanged, with no line ending added, creating the parent directory first
	 * if it is missing.
	 */
	public void flushAbstractRecord(String abstractReportPath, String str) {
		FileOutputStream fp = null;
		try {
			File mFile = new File(abstractReportPath);
			File fileExists = new File(mFile.getParent());
			if (!fileExists.exists()) {
				fileExists.mkdirs();
			}

			fp = new FileOutputStream(abstractReportPath, true);
			gb2312Write(str, fp);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fp != null) {
				try {
					fp.flush();
				} catch (IOException e1) {
				}

				try {
					fp.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Clears and drops the lists, the header and the context. Afterwards reset, the fill methods,
	 * createAbstractReport and flushAbstractRecord(String) throw NullPointerException, while the
	 * writers that take explicit text or a record still work. The null checks make a second call
	 * harmless.
	 */
	public void release() { // 释放所有记录
		if (abstractSummaryList != null) {
			abstractSummaryList.clear();
			abstractSummaryList = null;
		}

		if (mrecHttpD != null) {
			mrecHttpD.clear();
			mrecHttpD = null;
		}

		if (mrecHttpU != null) {
			mrecHttpU.clear();
			mrecHttpU = null;
		}

		if (mrecTcpD != null) {
			mrecTcpD.clear();
			mrecTcpD = null;
		}

		if (mrecTcpU != null) {
			mrecTcpU.clear();
			mrecTcpU = null;
		}

		if (mrecUdpD != null) {
			mrecUdpD.clear();
			mrecUdpD = null;
		}
		mheader = null;
		mcontext = null;
	}
}
