/*
 * Defines an automated test's contract: setup from a Context and Bundle, execution, stopping, a
 * finish check, status strings and teardown.
 */
package com.evrerel.speedtest;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

public interface IAutoTestMethod {
	public String setup4test(Context context, Bundle bundle);
	public void teardown4test();
	public boolean isTestFinish();
	public void executeTest();
	public void stopTask();
	public List<String> checkStatus2();
}
