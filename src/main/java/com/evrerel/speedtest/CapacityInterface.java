package com.evrerel.speedtest;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

/**
 * Contract for one speed test run. setup4test returns the test id, executeTest starts the work,
 * and isTestFinish is meant to be polled before the obtain methods are read. teardown4test
 * releases what setup4test created.
 */
public interface CapacityInterface
{
    /**
     * environment setup.
     *
     * @param context context
     * @param data    data
     * @return testid to identify the speed test
     */
    String setup4test(Context context, Bundle data);

    /**
     * environment tear down.
     */
    void teardown4test();

    /**
     * start speed test subthread.
     */
    void executeTest();

    /**
     * tell if the speed test is finished.
     */
    boolean isTestFinish();

    /**
     * return the speed test result for each section.
     */
    String obtainSectionKPI();

    /**
     * return speed test result for progressive download.
     */
    String obtainProgressKPI();

    /**
     * return speed test final KPI.
     */
    String obtainFinalKPI();

    /**
     * return speed test result for summary.
     */
    List<String> obtainSummaryReportInfo();

    /**
     * return speed test result for detail.
     */
    List<String> obtainDetailReportInfo();

    /**
     * get the configuration info.
     */
    List<String> checkStatus2();

    /**
     * stop the speed test task.
     */
    void stopTask();
}
