/*
 * Runs one network speed test at a time and holds the state that its threads and the display
 * share. runTest builds an HTTP, TCP or UDP test object and starts it. The test feeds bytes into a
 * running counter and ping times into a minimum, and getSpeed turns each counter increase into
 * megabits. Result lines gather in resList. reset zeroes the counters between tests, while release
 * drops the list, the progress info and the shared instance.
 */
package com.evrerel.speedtest.test;

import com.evrerel.speedtest.model.TestSettings;
import com.evrerel.speedtest.thread.TestBaseObject;
import com.evrerel.speedtest.thread.TestBaseObject.TestTypes;
import com.evrerel.speedtest.thread.TestHttpObject;
import com.evrerel.speedtest.thread.TestTcpObject;
import com.evrerel.speedtest.thread.TestUdpObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 测试工厂
 * 
 */
public class TestFactory {
	private List<String> resList;
	private long sendOrGetBytes = 0;
	private long pingTime = 0;
	private long lastBytes = 0;
	private TestBaseObject test = null;
	private boolean isFinish = false;
	private boolean isGlobleStop = false;
	private SpeedTestSchaduleInfo speedTestSchaduleInfo;
	private boolean isStart = false;
	/**
	 * 标识是否从ping获取delay
	 */
	private boolean isFirstGetPingDelay = false;

	private TestFactory() {
		this.resList = new ArrayList<String>(); 
	}
	
	public synchronized SpeedTestSchaduleInfo getSpeedTestSchaduleInfo(){
		return speedTestSchaduleInfo;
	}
	
	public synchronized void setSpeedTestSchaduleInfo(SpeedTestSchaduleInfo info){
		speedTestSchaduleInfo = info;
	}
	
	public boolean isGlobleStop() {
		return isGlobleStop;
	}

	public void setGlobleStop(boolean isGlobleStop) {
		this.isGlobleStop = isGlobleStop;
	}
	public synchronized boolean isFinish() {
		return isFinish;
	}
	public synchronized void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}
	
	public boolean isStart() {
		return isStart;
	}
	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}
	private static TestFactory _instance = null;

	public static TestFactory getInstance() {
		if (_instance == null) {
			_instance = new TestFactory();
		}
		return _instance;
	}

	public  void runTest(String serverURI,String testType,int threadNum,float packSize) {
		isFirstGetPingDelay = true;
		// Types are matched with ==, so only the TestTypes constants themselves choose HTTP or
		// TCP; any other string, null included, builds a UDP test.
		if (testType == TestTypes.HTTP_UP || testType == TestTypes.HTTP_DOWN) {
			test = new TestHttpObject(serverURI, threadNum, testType, packSize);
		} else if (testType == TestTypes.TCP_UP || testType == TestTypes.TCP_DOWN) {
			test = new TestTcpObject(serverURI, threadNum, testType, packSize);
		} else {
			test = new TestUdpObject(serverURI, threadNum, testType, packSize);
		}
		if (test!=null) {
			test.start();
		}	
	}
	public synchronized void stopTest(){
		if (test != null) {
			test.stopThreads();
		}
	}

	public long getPingTime() {
		return pingTime;
	}
	public void setPingTime(long pingTime) {
		// Keeps the smallest nonzero ping; a 0 stored first is replaced by any later nonzero
		// value, and a later 0 (a failed ping) replaces nothing.
		if (this.pingTime == 0 && pingTime !=  0) {
			this.pingTime = pingTime;
		}else if (pingTime != 0 && this.pingTime > pingTime) {
			this.pingTime = pingTime;
		}
	}
	/**
	 * Adds to the running total rather than replacing it.
	 */
	public synchronized void setSendOrGetBytes(long num) {
		sendOrGetBytes += num;
	}
	/**
	 * Returns the megabits moved since the previous call: 262144 new bytes give 8 * 262144 /
	 * 1048576 = 2.0. If the total has fallen below the last sample, the baseline restarts at 0.
	 */
	public synchronized double getSpeed() {
		if (sendOrGetBytes < lastBytes) {
			lastBytes = 0;
		}
		long netSpeed = sendOrGetBytes - lastBytes;
		lastBytes = sendOrGetBytes;

		return 8.0 * netSpeed / (1024 * 1024);
	}
	public synchronized List<String> getResList() {
		return resList;
	}
	/**
	 * 添加数据
	 * @param str
	 */
	public synchronized void addResInfo(String str)
	{
		String str1 = "";
		if (TestSettings.utilInterfaceMethod != null) {
			str1 = TestSettings.utilInterfaceMethod.GetNet1();
		}
		// Lines without the |result marker get GetNet1 text appended on a new line; when
		// utilInterfaceMethod is null, that text is empty.
		if (!str.contains("|result")) {
			str = str + "\n" + str1;
		}
		resList.add(str);

	}
	public synchronized void reset() {
		sendOrGetBytes = 0;
		lastBytes = 0;
	}
	public void release() {
		if (resList != null) {
			resList.clear();
			resList = null;
		}
		if (speedTestSchaduleInfo != null) {
			speedTestSchaduleInfo = null;
		}
		// After this, getInstance builds a fresh factory, and a caller still holding the old one
		// sees a null result list.
		_instance = null;
	}
}
