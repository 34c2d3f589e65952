/*
 * Runs one worker of an HTTP download speed test: it repeatedly fetches a fixed file from the test
 * server's ip and port for up to runSeconds (15 s) or until stopped, reporting each chunk read to
 * the shared TestFactory. TestHttpObject creates and starts threadNum of these, and each calls
 * testObj.finishThread once its loop ends.
 */
package com.evrerel.speedtest.thread;

import com.evrerel.speedtest.model.TestServer;
import com.evrerel.speedtest.test.OTSLog;
import com.evrerel.speedtest.test.TestFactory;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TestHttpDownThread extends TestBaseThread {
	private final String TAG = "TestHttpDownThread";
	private HttpClient httpclient;

	public TestHttpDownThread(TestServer testServer, TestBaseObject testObj) {
		super(testServer, testObj);
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		// Each pass builds a fresh client; a non-200 status or a missing body just starts another
		// request, while any exception ends the thread.
		while (true) {
			if (isStop || System.currentTimeMillis() - start > runSeconds * 1000) {
				break;
			}
			try {
				httpclient = new DefaultHttpClient();
				String url = "http://" + testServer.getIp() + ":" + testServer.getPort();
				url += "/size=10(M)_type=jpg/2.iso";

				HttpGet httpGet = new HttpGet(url);

				HttpResponse httpResp = httpclient.execute(httpGet);
				int code = httpResp.getStatusLine().getStatusCode();
				if (code == SUCCESS_CODE) {
					HttpEntity entity = httpResp.getEntity();
					if (entity != null) {
						InputStream is = entity.getContent();
						byte[] b = new byte[1024];
						// The stop flag and time limit are checked before every 1024-byte read as
						// well, so one long body can't keep the thread past 15 s.
						while (!isStop && System.currentTimeMillis() - start <= runSeconds * 1000) {
							int k = is.read(b);
							if (k == -1) {// 读完
								break;
							}
							TestFactory.getInstance().setSendOrGetBytes(k);

						}
					}
					// Abort drops what is left of the body unread, so a stop or the time limit ends
					// the request at once.
					if (entity != null) {
						httpGet.abort();
					}
				}

			} catch (Exception e) {
				OTSLog.e("TestHttpDownThread-run-Exception", e.getMessage());
				break;
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}
		testObj.finishThread();

	}

	@Override
	public String getPack() {
		return null;
	}


	@Override
	public void stopThread() {
		// Besides setting the flag, shuts down the client of the current pass so a request in
		// flight is not left to finish on its own.
		if (httpclient != null) {
			httpclient.getConnectionManager().shutdown();
		}
		isStop = true;
	}
}
