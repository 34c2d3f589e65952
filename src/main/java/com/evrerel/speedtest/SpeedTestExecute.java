/*
 * Runs each test type configured for the current protocol in turn against one server, and reduces
 * each run's once-per-second speed readings to a maximum and a sum. The constructor reads the URL,
 * thread count, package size and sample counts once from the shared settings. The public
 * executeTest loops over the types and hands each one to the private overload. That overload
 * starts the run through the TestFactory singleton, waits for it to begin, samples until it is
 * done or stopped, drains, and passes the figures to the shared util. Readings go to the
 * TestFactory result list, the schedule info and the util's reports.
 */
package com.evrerel.speedtest;

import com.evrerel.monitorlibrary.util.UtilsMethod;
import com.evrerel.speedtest.model.SignalPara;
import com.evrerel.speedtest.model.SpeedModel;
import com.evrerel.speedtest.model.TestSettings;
import com.evrerel.speedtest.test.LanguageManager;
import com.evrerel.speedtest.test.TestFactory;

/**
 * 执行多种类型的测试,只需要传入测试类型即可
 * 
 */
public class SpeedTestExecute {
	private String currTestType;
	/**
	 * Taken from the download thread count in the settings and used for every test type, upload
	 * types included.
	 */
	private int threadNum;
	/**
	 * Holds a whole number, because the int cast in initTestParams drops any fraction the settings
	 * hold.
	 */
	private int packageSize;
	private String url;
	private SpeedtestUtil speedtestUtil = null;
	private SpeedModel speedModel = null;
	private TestSettings testSettings = null;
	private String[] testTypeArr = null;
	/**
	 * Per-type figures, reset by clearValues before each run and handed to calculateSpeed at its
	 * end.
	 */
	private double maxSpeed = 0;
	private double totalSpeed = 0;
	private int current_times = 1; // 用于计算每个组件执行的次数
	private int start_wait_times = 0; // 用于等待测试停止后，所滞留在缓存中的数据读完

	private int total_times = 1; // 组件总执行的次数
	private int startRecord_times = 1; // 组件从哪个点开始记录的，如果组件总共跑了30s(30个点)的话，可以从第15s的点开始记录
	/**
	 * Upper bound on the one-second polls spent waiting for the run to report finished after
	 * stopTest, so about ten seconds at most.
	 */
	private int total_wait_times = 10;

	public SpeedTestExecute(SpeedtestUtil speedtestUtil, SpeedModel speedModel, TestSettings testSettings) {
		this.speedtestUtil = speedtestUtil;
		this.speedModel = speedModel;
		this.testSettings = testSettings;

		initTestParams();
	}

	private void initTestParams() {
		testTypeArr = speedtestUtil.getTestType(testSettings.getCurrentProtocol());
		url = "http://" + testSettings.getServer_ip() + ":8484" + "/oController";

		// A package size of 0.5, which comes from a 512-byte packet, becomes 0 here.
		this.packageSize = (int) this.testSettings.getPackageSize();
		this.threadNum = this.testSettings.getDownThreadNum();

		this.startRecord_times = this.testSettings.getStartRecorRes();
		this.total_times = this.testSettings.getExecuteTime4Each();
	}

	public void setCurrTestType(String currTestType) {
		this.currTestType = currTestType;
	}

	/**
	 * Values set through these setters replace the ones read in initTestParams and apply from the
	 * next executeTest call, because the private overload reads the fields at that point.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}

	public void setPackageSize(int packageSize) {
		this.packageSize = packageSize;
	}

	/**
	 * Runs the types in array order, skips null entries, and writes a per-type header to the
	 * detail report before each one. The abstract report is written once after all types, when
	 * currTestType holds the last type run; the figures for every type reach it through speedModel
	 * via calculateSpeed.
	 */
	public void executeTest(SignalPara sp) {
		// Resets the per-run progress before the first type starts.
		TestFactory.getInstance().getSpeedTestSchaduleInfo().setSingleProgess(0.0);

		for (int k = 0; k < testTypeArr.length; k++) {
			String testType = testTypeArr[k];
			if (testType != null) {
				setCurrTestType(testType);
				speedtestUtil.recordDetailReportByTestType(currTestType);
				executeTest(testType, sp);
			}
		}

		// 5、记录摘要测试结果
		speedtestUtil.recordAbstractReport(currTestType, speedModel, testSettings, sp);
	}

	private void executeTest(String currTestType, SignalPara sp) {

		this.executeTest(url, currTestType, threadNum, packageSize, sp);
	}

	// 将变量调整到最初值
	private void clearValues() {
		maxSpeed = 0;
		totalSpeed = 0;
		// Sampling counts from 0 here, not from the field's initial value of 1.
		current_times = 0;
		start_wait_times = 0;
	}

	/**
	 * Each phase polls TestFactory flags instead of waiting on a callback. isFinish must first
	 * turn false to show the run has started, and isStart marks live data. isFinish turning true,
	 * or isGlobleStop, ends sampling.
	 */
	private void executeTest(String url, String currTestType, int threadNum, int packageSize, SignalPara sp) {
		clearValues();

		// 1、进入测试任务
		if (!TestFactory.getInstance().isGlobleStop()) {
			TestFactory.getInstance().runTest(url, currTestType, threadNum, packageSize);
		}

		// 记录测试开始时间
		long time_temp_start = System.currentTimeMillis();

		// 2、循环等待打入数据
		while (true) {
			// Polls every 20 ms; an interrupt skips the sleep and polls again.
			if (!TestFactory.getInstance().isFinish()) {
				break;
			}

			long time_temp_end = System.currentTimeMillis();

			if (time_temp_end - time_temp_start > 3 * 1000) {
				// 超过3秒钟仍处于结束状态,不再等待
				break;
			}

			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				continue;
			}

		}

		// 3、进入真正测试任务并并中转测试信息到UI
		int recordTimes = 0; // samples summed into totalSpeed, fewer than planned when stopped early
		while (!TestFactory.getInstance().isGlobleStop()) {

			if (TestFactory.getInstance().isFinish()) {
				break;
			}

			if (!TestFactory.getInstance().isStart()) {
				// 真正测试还没有开始
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					continue;
				}
				continue;
			}

			// 设置当前速度合计值
			Double speed = TestFactory.getInstance().getSpeed();
			String speedWithUnit = speedtestUtil.addSpeedUnitWithb(speed);
			// 设置结果信息
			TestFactory.getInstance().addResInfo(
					UtilsMethod.getSimpleDateFormat3(System.currentTimeMillis()) + " " + testSettings.getCurrentProtocol() + ":"
							+ speedWithUnit);
			// 中转速度到通知栏信息
			// 判断上下行结果
			if (currTestType.contains("DOWN")) {
				TestFactory.getInstance().getSpeedTestSchaduleInfo().setUploadSpeed("--");
				TestFactory.getInstance().getSpeedTestSchaduleInfo().setDownloadSpeed(speed + "");
			} else if (currTestType.contains("UP")) {
				TestFactory.getInstance().getSpeedTestSchaduleInfo().setDownloadSpeed("--");
				TestFactory.getInstance().getSpeedTestSchaduleInfo().setUploadSpeed(speed + "");
			} else {
				TestFactory.getInstance().getSpeedTestSchaduleInfo().setUploadSpeed(speed + "");
				TestFactory.getInstance().getSpeedTestSchaduleInfo().setDownloadSpeed(speed + "");
			}
			TestFactory.getInstance().getSpeedTestSchaduleInfo().addProgress();
			// 获得时延,并设置进度条
			TestFactory.getInstance().getSpeedTestSchaduleInfo()
					.setDelay(TestFactory.getInstance().getPingTime() + "");
			TestFactory.getInstance().addResInfo(TestFactory.getInstance().getSpeedTestSchaduleInfo().toString());

			// The maximum covers every sample, including the warm-up samples left out of
			// totalSpeed.
			if (speed > maxSpeed) {
				maxSpeed = speed;
			}
			// Samples are taken for current_times 0 through total_times inclusive, but only those
			// above startRecord_times are summed. With total_times 10 and startRecord_times 3,
			// indexes 4 to 10 give 7 samples; a stop ends the loop early with fewer, and
			// recordTimes, passed to calculateSpeed below, counts the ones summed.
			if (current_times > startRecord_times) {
				totalSpeed += speed;
				recordTimes++;
			}

			// 写入文本文档
			speedtestUtil.recordDetailReport(testSettings.getCurrentProtocol(), speed, sp);

			// 判断是否继续执行
			if (current_times == total_times) {
				break;
			}

			current_times++;

			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				continue;
			}
		}

		// 清空当前缓存中的数据信息
		TestFactory.getInstance().stopTest();
		// 等待数据读完
		while (true) {
			// Waits at most total_wait_times polls for isFinish; a run that never reports finished
			// still moves on after ten.
			if (start_wait_times < total_wait_times) {
				if (TestFactory.getInstance().isFinish()) {
					break;
				}
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
				}
				start_wait_times++;
			} else {
				break;
			}
		}

		TestFactory.getInstance().addResInfo(
				UtilsMethod.getSimpleDateFormat3(System.currentTimeMillis()) + " " + testSettings.getCurrentProtocol() + " : "
						+ LanguageManager.getInstance().getString("complete"));

		// 记录当前协议下的速度值
		speedtestUtil.calculateSpeed(maxSpeed, totalSpeed, recordTimes, currTestType, speedModel);
	}

	/**
	 * speedtestUtil, speedModel and testSettings are the objects given to the constructor, so this
	 * also releases them for the caller that shares them. testTypeArr becomes null, so executeTest
	 * must not be called afterwards.
	 */
	public void release() {
		if (speedtestUtil != null) {
			speedtestUtil.release();
		}
		if (speedModel != null) {
			speedModel.clear();
		}
		if (testSettings != null) {
			testSettings.release();
		}
		testTypeArr = null;
	}
}
