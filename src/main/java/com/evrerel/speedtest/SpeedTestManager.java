/*
 * Drives a speed test task for a host that calls the IAutoTestMethod methods in order. setup4test
 * builds the helpers and turns a bundle plus a JSON task file into TestSettings. executeTest runs
 * the requested number of rounds on a background thread, checkStatus2 and isTestFinish let the
 * host poll, stopTask asks for an early stop, and teardown4test releases everything. Progress and
 * result lines pass through the TestFactory singleton, which SpeedTestExecute also reads and
 * writes; the signal helper, version, device ID and cloud server live in static TestSettings
 * fields. setup4test must succeed before executeTest, which relies on the context and helpers it
 * creates.
 */
package com.evrerel.speedtest;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.evrerel.monitorlibrary.util.UtilInterfaceMethod;
import com.evrerel.monitorlibrary.util.UtilsMethod;
import com.evrerel.speedtest.model.SignalPara;
import com.evrerel.speedtest.model.SpeedModel;
import com.evrerel.speedtest.model.TestSettings;
import com.evrerel.speedtest.test.LanguageManager;
import com.evrerel.speedtest.test.SpeedTestSchaduleInfo;
import com.evrerel.speedtest.test.TestFactory;
import com.evrerel.speedtest.util.FileUtil;
import com.evrerel.speedtest.util.NetworkUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前版本适用于OTS插件速率测试
 * 
 */
public class SpeedTestManager implements IAutoTestMethod {

	private Context mContext;

	private SpeedModel speedModel;
	private SpeedtestUtil speedtestUtil;
	private TestSettings testSettings;

	public synchronized void setTestFinish(boolean isTestFinish) {
		this.isTestFinish = isTestFinish;
	}

	/**
	 * Starts true, so the host sees no test running. Only a successful setup4test with a network
	 * sets it false, and the execution thread sets it true when its rounds end. volatile lets the
	 * host read it without taking the lock.
	 */
	private volatile boolean isTestFinish = true; // 判断测试是否结束
	private String abstractReportPath = "";
	private String detailReportPath = "";
	/**
	 * Set by stopTask on the host thread and checked by the execution thread around each round.
	 */
	private volatile boolean isPressedStop = false;
	private String OTSLanguageCode = "";

	// -----params---------------
	private boolean flag = true;
	private List<String> res = null;
	/**
	 * Holds the latest round's executor so teardown4test can release it; a new one replaces it
	 * each round.
	 */
	SpeedTestExecute speedtestExecute;

	/**
	 * The signal helper is created on a new thread that prepares a Looper. That thread is not
	 * joined, so TestSettings.utilInterfaceMethod is filled in asynchronously; getSignalPara reads
	 * it later on the execution thread.
	 */
	private void initParams(final Context context) {
		// 在带Looper的线程中初始化信号等信息的获取
		Thread initGPSandSignalThread = new Thread(new Runnable() {
			private Looper myLooper = null;
			private boolean flag = true;

			public void run() {
				Looper.prepare();
				myLooper = Looper.myLooper();
				// Uses the OTSLanguageCode that setup4test stored before calling this method.
				TestSettings.utilInterfaceMethod = new UtilInterfaceMethod(context, OTSLanguageCode);
				while (flag) {
					if (TestSettings.utilInterfaceMethod != null) {
						if (myLooper != null) {
							myLooper.quit();
							myLooper = null;
						}
						flag = false;
					} else {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				Looper.loop();
			}
		});
		initGPSandSignalThread.start();
		UtilsMethod.sleepHelper(600);
		speedModel = new SpeedModel();
		speedtestUtil = new SpeedtestUtil(context);
		testSettings = new TestSettings();
		// A fresh schedule info must exist before parseBundleParams runs, because it sets the
		// progress steps on it.
		TestFactory.getInstance().setSpeedTestSchaduleInfo(new SpeedTestSchaduleInfo());
	}

	/**
	 * Any failure leaves this method as an exception, which setup4test turns into "fail". Failures
	 * include a null bundle, bad JSON, a value of the wrong type, an empty server address and a
	 * non-integer timeduration.
	 */
	private void parseBundleParams(Context context, Bundle paramBundle) throws Exception {
		// -----参数-------------
		String taskItemParamPath = paramBundle.getString("taskItemParamPath");
		paramBundle.getString("taskItemScriptPath");
		String taskItemOutputPath = paramBundle.getString("taskItemOutputPath");
		String OTSCloudServerIP = paramBundle.getString("OTSCloudServerIP");
		String taskItemChildFileName = paramBundle.getString("taskItemChildFileName");
		String OTS_VERSIONNAME = paramBundle.getString("OTSVersionName");
		OTSLanguageCode = paramBundle.getString("OTSLanguageCode");

		// -----参数文件--读入
		LanguageManager.getInstance().init(SpeedTestManager.class, OTSLanguageCode);
		String taskItemParamContent = FileUtil.ReadFile(taskItemParamPath);
		try {
			JSONObject taskJsonObject = new JSONObject(taskItemParamContent);
			int uplinknum = 1;
			int downlinknum = 1;
			String packettype = "3";
			String serveraddress = "";
			String timeduration = "";
			int runtime = 0;
			float packetsize = 0;
			String protocol = "";
			double timedurationDouble = 0;
			if (flag) {
				// Keeps the last key that matches taskitempara case-insensitively; taskitemid is
				// read but its value is not kept.
				Iterator<String> iteratorout = taskJsonObject.keys();
				JSONObject taskitemparaObject = null;
				while (iteratorout.hasNext()) {
					String keyout = iteratorout.next();
					if (keyout.equalsIgnoreCase("taskitemid")) {
						taskJsonObject.getString(keyout);
					} else if (keyout.equalsIgnoreCase("taskitempara")) {
						taskitemparaObject = taskJsonObject.getJSONObject(keyout);
					}
				}
				// 中间部分
				if (taskitemparaObject != null) {
					Iterator<String> iteratorin = taskitemparaObject.keys();
					while (iteratorin.hasNext()) {
						String keyin = iteratorin.next();
						if (keyin.equalsIgnoreCase("protocol")) {
							protocol = taskitemparaObject.getString(keyin);
						} else if (keyin.equalsIgnoreCase("packettype")) {
							// A packettype stored as a JSON number fails this cast, and setup
							// fails with it.
							packettype = (String) taskitemparaObject.get(keyin);
						} else if (keyin.equalsIgnoreCase("serveraddress")) {
							serveraddress = (String) taskitemparaObject.get(keyin);
							if (serveraddress.equals("")) {
								String initResult = LanguageManager.getInstance().getString("initServerException");
								throw new Exception(initResult);
							}
						} else if (keyin.equalsIgnoreCase("serverid")) {
							taskitemparaObject.getString(keyin);
						} else if (keyin.equalsIgnoreCase("servername")) {
							taskitemparaObject.getString(keyin);
						} else if (keyin.equalsIgnoreCase("timeduration")) {
							// A timeduration of 20 gives a single step of 100 / 20 = 5.
							timeduration = taskitemparaObject.getString(keyin);
							timedurationDouble = taskitemparaObject.getDouble(keyin);
							TestFactory.getInstance().getSpeedTestSchaduleInfo()
									.setSingleTimeAdded(100 / timedurationDouble);
						} else if (keyin.equalsIgnoreCase("runtime")) {
							runtime = taskitemparaObject.getInt(keyin);
						}
						// These checks run after every key, the protocol key included. So whatever
						// the key order, UDP ends with uplinknum 0 and TCP with downlinknum 1;
						// other protocols take both counts from the task.
						if (protocol != null) {
							if (protocol.toUpperCase().equals("UDP")) {
								uplinknum = 0;
							} else {
								if (keyin.equalsIgnoreCase("uplinknum")) {
									uplinknum = taskitemparaObject.getInt(keyin);
								}

							}
							if (protocol.toUpperCase().equals("TCP")) {
								downlinknum = 1;
							} else {
								if (keyin.equalsIgnoreCase("downlinknum")) {
									downlinknum = taskitemparaObject.getInt(keyin);
								}
							}
						}
						// packetsize is recomputed on every key from the current packettype, which
						// defaults to "3" (64 KB). For type "0" the packetsize key is read wherever
						// it stands; a non-integer value there gives 512.
						if (packettype != null) {
							if (packettype.equals("1")) {
								packetsize = 1024;
							} else if (packettype.equals("2")) {
								packetsize = 32 * 1024;
							} else if (packettype.equals("3")) {
								packetsize = 64 * 1024;
							} else if (packettype.equals("0")) {
								try {
									if (taskitemparaObject.has("packetsize")) {
										packetsize = taskitemparaObject.getInt("packetsize");
									}
								} catch (Exception e) {
										packetsize = 512;
								}
							}
						}
					}
				}
				// A missing or zero runtime counts as one round. With timeduration 20 and runtime
				// 2 the total step is 100.0 / 20 / 2 = 2.5. A missing timeduration gives an
				// infinite step here and then fails at Integer.parseInt below.
				if (runtime == 0) {
					runtime = 1;
				}
				TestFactory.getInstance().getSpeedTestSchaduleInfo()
						.setTotalAdded(100.0 / timedurationDouble / runtime);
			} else {
				// Uses fixed key names. taskitemid, protocol, serverid, servername and
				// timeduration are required, and a missing one raises JSONException; the other
				// keys fall back to defaults in their catch blocks. In this branch UDP, not TCP,
				// fixes downlinknum at 1.
				taskJsonObject.getString("taskitemid");
				JSONObject taskitemparaObject = (JSONObject) taskJsonObject.get("taskitempara");
				protocol = taskitemparaObject.getString("protocol");
				try {
					if (protocol.toUpperCase().equals("UDP")) {
						uplinknum = 0;
					} else {
						uplinknum = taskitemparaObject.getInt("uplinknum");
					}
				} catch (Exception e) {
					uplinknum = 1;
				}
				try {
					if (protocol.toUpperCase().equals("UDP")) {
						downlinknum = 1;
					} else {
						downlinknum = taskitemparaObject.getInt("downlinknum");
					}
				} catch (Exception e) {
					downlinknum = 1;
				}

				try {
					packettype = (String) taskitemparaObject.get("packettype");
				} catch (Exception e) {
					packettype = "3";
				}

				try {
					serveraddress = (String) taskitemparaObject.get("serveraddress");
				} catch (Exception e) {
					serveraddress = "";
				}
				if (serveraddress.equals("")) {
					String initResult = LanguageManager.getInstance().getString("initServerException");
					throw new Exception(initResult);
				}
				taskitemparaObject.getString("serverid");
				taskitemparaObject.getString("servername");
				timeduration = taskitemparaObject.getString("timeduration");
				timedurationDouble = taskitemparaObject.getDouble("timeduration");
				TestFactory.getInstance().getSpeedTestSchaduleInfo().setSingleTimeAdded(100 / timedurationDouble);
				try {
					runtime = taskitemparaObject.getInt("runtime");
				} catch (Exception e) {
					runtime = 1;
				}

				TestFactory.getInstance().getSpeedTestSchaduleInfo()
						.setTotalAdded(100.0 / timedurationDouble / runtime);
				// A packettype outside 0 to 3 leaves packetsize at 0.
				if (packettype.equals("1"))
					packetsize = 1024;
				else if (packettype.equals("2"))
					packetsize = 32 * 1024;
				else if (packettype.equals("3"))
					packetsize = 64 * 1024;
				else if (packettype.equals("0")) {
					try {
						packetsize = taskitemparaObject.getInt("packetsize");
					} catch (Exception e) {
						packetsize = 512;
					}
				}
			}
			// -----设置环境信息
			abstractReportPath = taskItemOutputPath;
			// Every "summary" in the output path becomes "detail", so /out/summary.txt gives
			// /out/detail.txt. Without that word, both reports share one path.
			detailReportPath = taskItemOutputPath.replace("summary", "detail");
			speedtestUtil.setAbstractReportPath(abstractReportPath);
			speedtestUtil.setDetailReportPath(detailReportPath);

			testSettings.setCaseName(taskItemChildFileName);
			testSettings.setUpThreadNum(uplinknum);
			testSettings.setDownThreadNum(downlinknum);
			// SpeedTestExecute sums only samples after index 3 and stops at index timeduration /
			// 2. timeduration 30 gives samples 0 to 15, taken a second apart, of which 12 are
			// summed; "31" also gives 15 because the division is on integers.
			testSettings.setStartRecorRes(3);
			testSettings.setExecuteTime4Each(Integer.parseInt(timeduration) / 2);
			testSettings.setCurrentProtocol(protocol);
			// Converts bytes to KB as a float: 65536 gives 64.0 and 512 gives 0.5.
			testSettings.setPackageSize(packetsize / 1024);
			testSettings.setServer_ip(serveraddress);
			testSettings.setOutputPath(taskItemOutputPath);
			testSettings.setRunTimes(runtime);

			// Static fields, shared by every instance and not cleared by teardown4test.
			TestSettings.OTS_VERSIONNAME = OTS_VERSIONNAME;
			TestSettings.deviceIMEI = UtilsMethod.getIMEI(context);
			TestSettings.OTSCloudServer = OTSCloudServerIP;
		} catch (JSONException e) {
			// Malformed JSON or a value of the wrong type fails setup, as an unreadable file does.
			e.printStackTrace();
			throw e;
		}

	}

	@Override
	public String setup4test(Context context, Bundle paramBundle) {
		mContext = context;
		// The signal helper built in initParams takes the requested language.
		if (paramBundle != null) {
			OTSLanguageCode = paramBundle.getString("OTSLanguageCode");
		}
		// -------first
		initParams(context);
		try {
			parseBundleParams(context, paramBundle);
		} catch (Exception e) {
			String initFailConf = LanguageManager.getInstance().getString("initFailConf");
			TestFactory.getInstance().addResInfo(
					UtilsMethod.getSimpleDateFormat3(System.currentTimeMillis()) + " " + initFailConf);
			return "fail";
		}
		String result = LanguageManager.getInstance()
				.getString("initSuccess");
		
		// A null paramBundle already fails in parseBundleParams, so the else branch below is
		// reached only with a null context.
		if (context != null && paramBundle != null) {
			boolean networkAvailable = NetworkUtil.isNetworkAvailable(context);
			if (!networkAvailable) {
				String initFailNW = LanguageManager.getInstance().getString("initFailNW");
				TestFactory.getInstance().addResInfo(
						UtilsMethod.getSimpleDateFormat3(System.currentTimeMillis()) + " " + initFailNW);
				result = "fail";
			} else {
				TestFactory.getInstance().addResInfo(
						UtilsMethod.getSimpleDateFormat3(System.currentTimeMillis()) + " " + result);
				// Only this path marks the test as running.
				setTestFinish(false);
			}
		} else {
			String initFailConf = LanguageManager.getInstance().getString("initFailConf");
			TestFactory.getInstance().addResInfo(
					UtilsMethod.getSimpleDateFormat3(System.currentTimeMillis()) + " " + initFailConf);
			result = "fail";

		}
		return result;
	}

	@Override
	public void teardown4test() {
		if (TestSettings.utilInterfaceMethod != null) {
			TestSettings.utilInterfaceMethod.removeSignal();
			TestSettings.utilInterfaceMethod = null;
		}
		if (speedModel != null) {
			speedModel.clear();
			speedModel = null;
		}
		if (speedtestUtil != null) {
			speedtestUtil.release();
			speedtestUtil = null;
		}
		if (testSettings != null) {
			testSettings.release();
			testSettings = null;
		}
		if (speedtestExecute != null) {
			speedtestExecute.release();
		}
		LanguageManager.getInstance().release();
		TestFactory.getInstance().setGlobleStop(true);
		TestFactory.getInstance().release();
		mContext = null;
	}

	@Override
	public void executeTest() {
		Thread t = new Thread() {
			public void run() {
				UtilsMethod.sleepHelper(1 * 1000);
				// 1、记录开始时间
				testSettings.setStartTestTime(System.currentTimeMillis());
				
				// 2、记录小区、RSSI、SINR
				SignalPara sp = getSignalPara(mContext, TestSettings.utilInterfaceMethod);
				
				// 3、创建测试报告
				speedtestUtil.createTestReport(testSettings.getStartTestTime(), testSettings.getServer_ip(),sp);
				// 4、执行测试
				for (int i = 0; i < testSettings.getRunTimes(); i++) {
					if (isPressedStop)
						break;
					int index = i + 1;
					String execStartInfo = LanguageManager.getInstance().getString("execStartInfo", index,
							testSettings.getCurrentProtocol());
					TestFactory.getInstance()
							.addResInfo(UtilsMethod.getSimpleDateFormat3(System.currentTimeMillis()) + " " + execStartInfo);

					String testDetailResult = LanguageManager.getInstance().getString("testDetailResult", index,
							testSettings.getCurrentProtocol());
					speedtestUtil.recordDetailReport(testDetailResult + "\n");

					if (isPressedStop)
						break;
					speedtestExecute = new SpeedTestExecute(speedtestUtil, speedModel, testSettings);
					speedtestExecute.executeTest(sp);

					speedtestUtil.recordDetailReport("\n");
					String execEndInfo = LanguageManager.getInstance().getString("execEndInfo", index,
							testSettings.getCurrentProtocol());
					TestFactory.getInstance()
							.addResInfo(UtilsMethod.getSimpleDateFormat3(System.currentTimeMillis()) + " " + execEndInfo);

					UtilsMethod.sleepHelper(300);
				}
				
				// 5、结束测试报告
				speedtestUtil.endTestReport(testSettings);
				setTestFinish(true);
			}

		};
		t.start();
	}

	@Override
	public List<String> checkStatus2() {
		// Returns TestFactory's current result list, to which both classes append timestamped
		// lines.
		res = TestFactory.getInstance().getResList();
		return res;
	}

	@Override
	public boolean isTestFinish() {
		return isTestFinish;
	}

	@Override
	public void stopTask() {
		TestFactory.getInstance().setFinish(true);
		isPressedStop = true;
		TestFactory.getInstance().setGlobleStop(true);
	}

	/**
	 * cellInfo needs at least four comma-separated fields: "a,b,c,d" gives cell1 a/b and cell2
	 * c/d. Fewer fields leave both as --/--.
	 */
	private SignalPara getSignalPara(Context mContext, UtilInterfaceMethod uim) {
		String cell1 = "--/--";
		String cell2 = "--/--";
		String cellInfo = uim.getCellInfo();
		if (cellInfo != null) {
			try {
				if (cellInfo.split(",").length > 3) {
					cell1 = cellInfo.split(",")[0] + "/" + cellInfo.split(",")[1];
					cell2 = cellInfo.split(",")[2] + "/" + cellInfo.split(",")[3];
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// --------标准---------------
		String[] netWorkArray = UtilsMethod.getNetWorkArray(mContext);
		String net1standard = netWorkArray[0];
		String net2standard = netWorkArray[1];
		// Empty standards become N/A. SINR is read only for a slot whose standard contains LTE in
		// any letter case, and both slots then use the same getLTESnr value.
		if ("".equals(net1standard)) {
			net1standard = "N/A";
		}
		if ("".equals(net2standard)) {
			net2standard = "N/A";
		}
		String net1sinr = "N/A";
		String net2sinr = "N/A";
		if (net1standard.toUpperCase().contains("LTE")) {
			net1sinr = uim.getLTESnr();
		} else {
			net1sinr = "N/A";
		}
		if (net2standard.toUpperCase().contains("LTE")) {
			net2sinr = uim.getLTESnr();
		} else {
			net2sinr = "N/A";
		}
		// RSSI comes from getSignal for slot 1 and from getGsmSignal for slot 2, whatever the
		// standards are.
		String rssi1 = uim.getSignal();
		String rssi2 = uim.getGsmSignal();
		SignalPara sp = new SignalPara();
		sp.setCell1(cell1);
		sp.setCell2(cell2);
		sp.setNet1standard(net1standard);
		sp.setNet2standard(net2standard);
		sp.setRssi1(rssi1);
		sp.setRssi2(rssi2);
		sp.setSinr1(net1sinr);
		sp.setSinr2(net2sinr);

		return sp;
	}
}
