package com.evrerel.speedtest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host app's part, shared by HostExample and the tests: the phone's network, the task file and
 * Bundle handed to setup4test, and polling a run to its end.
 */
public class Host {

	/**
	 * Robolectric's default network is mobile with no subtype name; a phone here is on Wi-Fi.
	 */
	public static Context onWifi() {
		return onNetwork(ConnectivityManager.TYPE_WIFI, 0, null);
	}

	/**
	 * The active network, connected; a mobile one with its subtype (TelephonyManager.NETWORK_TYPE_*)
	 * and subtype name.
	 */
	public static Context onNetwork(int type, int subtype, String subtypeName) {
		Context context = RuntimeEnvironment.getApplication();
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
				NetworkInfo.State.CONNECTED);
		// newInstance takes no subtype name, so it is set here.
		info.setSubtype(subtype, subtypeName);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is replaced for the whole application, so each call overrides the
		// last.
		shadowOf(cm).setActiveNetworkInfo(info);
		return context;
	}

	/**
	 * A task file; para holds the taskitempara members in order, for example
	 * "\"protocol\":\"HTTP\",\"serveraddress\":\"127.0.0.1\"".
	 */
	public static String writeTask(File dir, String para) throws IOException {
		File task = new File(dir, "task.json");
		// The id is always 1. para is inserted as is, so it must be JSON members without outer
		// braces; a trailing comma makes the file malformed.
		Files.write(task.toPath(), ("{\"taskitemid\":\"1\",\"taskitempara\":{" + para + "}}")
				.getBytes(StandardCharsets.UTF_8));
		return task.getPath();
	}

	public static Bundle bundle(String taskPath, String summaryPath, String lang) {
		Bundle bundle = new Bundle();
		bundle.putString("taskItemParamPath", taskPath);
		bundle.putString("taskItemScriptPath", "");
		bundle.putString("taskItemOutputPath", summaryPath);
		bundle.putString("OTSCloudServerIP", "127.0.0.1");
		bundle.putString("taskItemChildFileName", "speedtest");
		bundle.putString("OTSVersionName", "1.0");
		bundle.putString("OTSLanguageCode", lang);
		return bundle;
	}

	/**
	 * Polls isTestFinish once a second, handing each new checkStatus2 line on; true when the run
	 * ended within the given seconds.
	 */
	public static boolean waitForEnd(SpeedTestManager manager, int seconds, Consumer<String> onLine)
			throws InterruptedException {
		int seen = 0;
		// i runs from 0 to seconds, so seconds=10 gives 11 polls with 10 sleeps between them.
		for (int i = 0; i <= seconds; i++) {
			List<String> lines = manager.checkStatus2();
			// seen carries across polls, so each line is handed on once, provided the list only
			// grows.
			for (; seen < lines.size(); seen++) {
				onLine.accept(lines.get(seen));
			}
			// Lines are drained before the finish check, so the run's last lines are handed on
			// before true is returned.
			if (manager.isTestFinish()) {
				return true;
			}
			Thread.sleep(1000);
		}
		return false;
	}
}
