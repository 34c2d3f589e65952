/*
 * Runs one worker of an HTTP upload speed test: it posts the same padded payload to the test
 * server over and over for up to runSeconds or until stopped, reporting the payload's byte length
 * to TestFactory after each 200 reply. The payload is built once in the constructor, and
 * testObj.finishThread is called when the loop ends.
 */
package com.evrerel.speedtest.thread;

import com.evrerel.speedtest.model.TestServer;
import com.evrerel.speedtest.test.TestFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class TestHttpUpThread extends TestBaseThread {
	private HttpClient httpclient;
	private String pack;

	public TestHttpUpThread(TestServer testServer, TestBaseObject testObj) {
		super(testServer, testObj);
		pack = getPack();
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		while (true) {
			if (isStop || System.currentTimeMillis() - start > runSeconds * 1000) {
				break;
			}
			try {
				httpclient = new DefaultHttpClient();
				String url = "http://" + testServer.getIp() + ":" + testServer.getPort();
				HttpPost httpPost = new HttpPost(url);
				
				httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
				httpPost.setEntity(new StringEntity(pack));
				HttpResponse httpResp = httpclient.execute(httpPost);
				int code = httpResp.getStatusLine().getStatusCode();
				// Unlike the download worker, a non-200 reply or any exception ends this thread
				// instead of retrying.
				if (code == SUCCESS_CODE) {
					TestFactory.getInstance().setSendOrGetBytes(pack.getBytes().length);
				} else {
					break;
				}
			} catch (Exception e) {
				break;
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}
		testObj.finishThread();
	}


	@Override
	public String getPack() {
		// get pack size

		int packSize = (int) (testObj.packSize * 1024) + (int) testObj.packSizeOffSet;
		StringBuffer data = new StringBuffer(packSize);

		if (packSize >= 8) {
			for (int j = 0; j < packSize / 8; j++) {
				data.append("12345678");
			}
		} else {
			for (int j = 0; j < packSize; j++) {
				data.append("1");
			}
		}

		return data.toString();
	}

	@Override
	public void stopThread(){
		if (httpclient != null) {
			httpclient.getConnectionManager().shutdown();
		}
		isStop = true;
	}

}
