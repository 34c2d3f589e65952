/*
 * Exercises DetailReportInfo's CSV writing and ReportDB's stored summaries directly, without
 * running a test. Files go to a temporary folder; the language set through LanguageManager.init
 * decides section titles and the title line, and it is released after each test.
 */
package com.evrerel.speedtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.evrerel.speedtest.model.SignalPara;
import com.evrerel.speedtest.test.DetailReportInfo;
import com.evrerel.speedtest.test.LanguageManager;
import com.evrerel.speedtest.test.ReportDB;
import com.evrerel.speedtest.test.SpeedTestSummaryInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reports' files and the stored summaries.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Each test instance builds its report on the Wi-Fi context.
	 */
	private final Context context = Host.onWifi();
	private final DetailReportInfo report = new DetailReportInfo(context);

	@After
	public void release() {
		LanguageManager.getInstance().release();
	}

	/**
	 * Slot 2 is N/A throughout and the cells stay unset.
	 */
	private static SignalPara signal() {
		SignalPara sp = new SignalPara();
		sp.setNet1standard("LTE");
		sp.setNet2standard("N/A");
		sp.setRssi1("-90dBm");
		sp.setRssi2("N/A");
		sp.setSinr1("13dB");
		sp.setSinr2("N/A");
		return sp;
	}

	@Test
	public void existingSummaryReportIsLeftAlone() throws Exception {
		File file = tmp.newFile("summary.csv");
		// The seed is GB2312 text; decoding afterwards must give it unchanged, so no header or row
		// was appended.
		Files.write(file.toPath(), "earlier run\r\n".getBytes("GB2312"));
		report.createAbstractReport(file.getPath(), 0, "127.0.0.1", signal());
		assertEquals("earlier run\r\n", new String(Files.readAllBytes(file.toPath()), "GB2312"));
	}

	/**
	 * A new summary report with a summary filled writes it under its title, a column each.
	 */
	@Test
	public void newSummaryReportRowMatchesItsTitle() throws Exception {
		LanguageManager.getInstance().init(SpeedTestManager.class, "en");
		// The summary is held in report before the file exists; in the written row HTTP lands in
		// column 1 and the first rate, without its Mbps, in column 3.
		report.fillSummary(0, "HTTP", 12, "1.00Mbps", "2.00Mbps", "3.00Mbps", "4.00Mbps", signal());
		File file = new File(tmp.getRoot(), "summary.csv");
		report.createAbstractReport(file.getPath(), 0, "127.0.0.1", signal());
		String text = ProtocolTest.read(file);
		String title = LanguageManager.getInstance().getString("abstractReportTitle") + "\r\n";
		// The row runs from the title line to the next blank line; split with limit -1 keeps
		// trailing empty columns, so the count can match the title's.
		String[] row = text.substring(text.indexOf(title) + title.length(), text.indexOf("\r\n\r\n",
				text.indexOf(title))).split(",", -1);
		assertEquals(title.split(",").length, row.length);
		assertEquals("HTTP", row[1]);
		assertEquals("1.00", row[3]);
	}

	/**
	 * A detail report that cannot be opened (its folder is missing) gets no row, and the run goes
	 * on.
	 */
	@Test
	public void unopenableDetailReportIsSkipped() throws Exception {
		File missing = new File(tmp.getRoot(), "missing/detail.csv");
		// Both a section heading and a data row are tried; neither throws, and no file appears.
		report.addDetailReport(missing.getPath(), "Round 1\n");
		report.addDetailReport(missing.getPath(), report.fillRecord("HTTP_DOWN", "12:00:00", "1.00MB", signal()));
		assertFalse(missing.exists());
	}

	@Test
	public void detailSectionLabels() throws Exception {
		LanguageManager.getInstance().init(SpeedTestManager.class, "en");
		String path = new File(tmp.getRoot(), "detail.csv").getPath();
		// FTP_UP has no label of its own, so the type name is written as it stands.
		for (String type : new String[] { "HTTP_UP", "HTTP_DOWN", "TCP_UP", "TCP_DOWN", "UDP_DOWN", "FTP_UP" }) {
			report.addDetailReportByTestType(path, type);
		}
		String item = "," + LanguageManager.getInstance().getString("detailReportItem") + "\r\n";
		// Each call appends one line, label, comma, the item header and CRLF, in call order.
		assertEquals("HTTP Upload Time" + item + "HTTP Download Time" + item + "TCP Upload Time" + item
				+ "TCP Download Time" + item + "UDP Download Time" + item + "FTP_UP" + item,
				ProtocolTest.read(new File(path)));
	}

	@Test
	public void rowsAreGb2312WithCrlf() throws Exception {
		LanguageManager.getInstance().init(SpeedTestManager.class, "zh");
		File file = new File(tmp.getRoot(), "detail.csv");
		// The zh label is Chinese; comparing raw bytes checks both the GB2312 encoding and the
		// CRLF ending.
		report.addDetailReportByTestType(file.getPath(), "UDP_DOWN");
		String expected = "UDP下载时间," + LanguageManager.getInstance().getString("detailReportItem") + "\r\n";
		assertArrayEquals(expected.getBytes("GB2312"), Files.readAllBytes(file.toPath()));
	}

	private static SpeedTestSummaryInfo row(long time, double delay, String rate) {
		SpeedTestSummaryInfo info = new SpeedTestSummaryInfo();
		info.network = "WIFI";
		info.protocol = "HTTP";
		info.down_rate = rate;
		info.up_rate = rate;
		info.time = time;
		info.delay = delay;
		return info;
	}

	@Test
	public void storedSummariesInOrder() {
		ReportDB db = ReportDB.getInstance(context);
		// getInstance shares one database, so the table is emptied first; an empty table reads
		// back as null.
		db.getWritableDatabase().delete("summary", null, null);
		assertNull(db.getSummaryInfo(0));
		// Rows go in out of time order, so the sorts below are the database's doing.
		db.insertToReportInfo(row(1000, 5, "9.50"));
		db.insertToReportInfo(row(3000, 1, "10.20"));
		db.insertToReportInfo(row(2000, 9, "2.00"));
		// Order 0 sorts by time, newest first: 3000, 2000, 1000.
		List<SpeedTestSummaryInfo> byTime = db.getSummaryInfo(0);
		assertArrayEquals(new long[] { 3000, 2000, 1000 },
				new long[] { byTime.get(0).time, byTime.get(1).time, byTime.get(2).time });
		// Order 5 sorts by delay, largest first: 9, 5, 1.
		List<SpeedTestSummaryInfo> byDelay = db.getSummaryInfo(5);
		assertArrayEquals(new double[] { 9, 5, 1 },
				new double[] { byDelay.get(0).delay, byDelay.get(1).delay, byDelay.get(2).delay }, 0);
		// rates sort as numbers, not as text
		for (int order : new int[] { 1, 2 }) {
			// As numbers, 10.20 > 9.50 > 2.00 gives times 3000, 1000, 2000; as text "9.50" would
			// come before "10.20". Down and up rates match in every row, so orders 1 and 2 agree.
			List<SpeedTestSummaryInfo> byRate = db.getSummaryInfo(order);
			assertArrayEquals(new long[] { 3000, 1000, 2000 },
					new long[] { byRate.get(0).time, byRate.get(1).time, byRate.get(2).time });
		}
	}
}
