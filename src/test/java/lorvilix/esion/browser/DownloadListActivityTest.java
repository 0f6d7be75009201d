/*
 * Drives the download list and download items against a local HTTP server and the app's download
 * table. Each test starts with an empty download folder and an empty static list of running items.
 * Helpers record finished or stopped downloads, read the shown rows and the table, open a row's
 * popup menu and confirm its dialog. The server serves a fixed 20000-byte random payload and holds
 * any request from byte 0 after 8192 bytes until the gate opens, so a test can stop a download at
 * a known byte and resume it.
 */
package lorvilix.esion.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.ixretro.esionhd.R;
import com.sun.net.httpserver.HttpServer;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import lorvilix.esion.browser.components.DownloadItem;
import lorvilix.esion.core.Global;
import lorvilix.esion.helper.BrowserDBHelper;

@RunWith(RobolectricTestRunner.class)
public class DownloadListActivityTest {

	/**
	 * Bytes the server sends on a request from byte 0 before it waits at the gate; tests wait for
	 * a download to reach exactly this count.
	 */
	private static final int SENT_BEFORE_STOP = 8192;
	private final byte[] data = new byte[20000];
	/**
	 * Each request as path, Range header and Cookie header; handlers add to it from pool threads,
	 * hence the lock.
	 */
	private final List<String> requests = new ArrayList<>();
	/**
	 * Opened once, by a test or by tearDown, to release the held rest of the payload.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	private Application app;
	private File dl;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		dl = new File(Global.DLPATH);
		dl.mkdirs();
		for (File f : dl.listFiles()) {
			f.delete();
		}
		// Global fixes its paths when it is loaded; each test's external storage must be that folder.
		ShadowEnvironment.setExternalStorageDirectory(dl.getParentFile().toPath());
		// The running list is static, so items from an earlier test would otherwise show up in
		// this one.
		DownloadListActivity.downloadingItems.clear();
		// A fixed seed gives the same payload in every run.
		new Random(1).nextBytes(data);
		// Serves data from the Range's first byte; ?name=N answers with Content-Disposition filename N in GBK.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool rather than a single thread lets a resume request be served while the first
		// handler is still blocked at the gate.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/files/", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			String query = ex.getRequestURI().getRawQuery();
			synchronized (requests) {
				requests.add(ex.getRequestURI().getPath() + " " + range + " " + ex.getRequestHeaders().getFirst("Cookie"));
			}
			if (query != null && query.startsWith("name=")) {
				String name = URLDecoder.decode(query.substring(5), "UTF-8");
				ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\""
						+ new String(name.getBytes("GBK"), StandardCharsets.ISO_8859_1) + "\"");
				ex.sendResponseHeaders(200, -1);
				ex.close();
				return;
			}
			// A Range of bytes=8192- gives from=8192, status 206 and length 20000-8192=11808; with
			// no Range it is 200 and all 20000 bytes.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
			ex.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
			OutputStream out = ex.getResponseBody();
			if (from == 0) {
				// holds the rest back until the test has stopped the download
				out.write(data, 0, SENT_BEFORE_STOP);
				out.flush();
				try {
					gate.await();
				} catch (InterruptedException e) {
				}
				// After the gate the body continues from byte 8192, so it still totals the
				// announced length.
				from = SENT_BEFORE_STOP;
			}
			out.write(data, from, data.length - from);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
	}

	@After
	public void tearDown() {
		// Releases any handler still waiting at the gate so its pool thread can finish.
		gate.countDown();
		server.stop(0);
	}

	/** Records a download as the app does: the row when it starts, then its end step. */
	private DownloadItem finished(String name, int size) throws Exception {
		// The file is zero-filled at the full size, so the folder and the recorded totals agree.
		Files.write(new File(dl, name).toPath(), new byte[size]);
		DownloadItem item = new DownloadItem(app, base + name);
		item.setFileName(name);
		item.setMimeType("application/pdf");
		item.addDownloadItemToDB();
		item.setTotalSize(size);
		item.setDownloadedSize(size);
		item.onFinished();
		return item;
	}

	/** A started download stopped at half its bytes. */
	private void stopped(String name) throws Exception {
		// 5 of 10 bytes gives the 50% row and a table entry of name:0:5.
		Files.write(new File(dl, name).toPath(), new byte[5]);
		DownloadItem item = new DownloadItem(app, base + name);
		item.setFileName(name);
		item.setMimeType("application/zip");
		item.addDownloadItemToDB();
		item.setTotalSize(10);
		item.setDownloadedSize(5);
		item.stopDownload();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls every 20 ms, idling the main looper each time so posted UI work and broadcasts are
	 * handled, and fails after ten seconds.
	 */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	/** The shown list: each row's texts (name, then progress/size and state when shown). */
	private List<String> rows(DownloadListActivity activity) {
		idle();
		ExpandableListView list = activity.findViewById(R.id.expandableListView);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(texts(list.getChildAt(i)));
		}
		return rows;
	}

	private String texts(View row) {
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.item_name, R.id.item_txt, R.id.item_state }) {
			TextView tv = row.findViewById(id);
			if (tv != null && tv.isShown()) {
				sb.append(sb.length() == 0 ? "" : " ").append(tv.getText());
			}
		}
		// Group headers and the empty placeholder have none of the three text views, so the row
		// itself is read as a TextView.
		return sb.length() == 0 ? ((TextView) row).getText().toString() : sb.toString();
	}

	private View row(DownloadListActivity activity, String name) {
		idle();
		ExpandableListView list = activity.findViewById(R.id.expandableListView);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Only item rows carry a progress bar, which keeps group headers out of the match.
			if (row.findViewById(R.id.item_pb) != null
					&& name.equals(((TextView) row.findViewById(R.id.item_name)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + name + " in " + rows(activity));
	}

	private void popupItem(DownloadListActivity activity, String name, int item) {
		row(activity, name).performLongClick();
		// The long click opens the row's popup window, and the menu entry is clicked inside it.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		idle();
	}

	private void confirm(String newName) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (newName != null) {
			((EditText) shadowOf(dialog).getView()).setText(newName);
		}
		// The negative button is the one that accepts in these dialogs: rename, delete and clear
		// all act on it in these tests.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	private List<String> table() {
		BrowserDBHelper db = new BrowserDBHelper(app);
		List<String> names = new ArrayList<>();
		// Running downloads come before finished ones, each as name:state:current_bytes; in these
		// checks state 0 is stopped and 1 is finished.
		for (Cursor c : new Cursor[] { db.selectDownloadindItem(), db.selectDownloadedItem() }) {
			while (c.moveToNext()) {
				names.add(c.getString(c.getColumnIndex("name")) + ":" + c.getInt(c.getColumnIndex("state")) + ":"
						+ c.getInt(c.getColumnIndex("current_bytes")));
			}
			c.close();
		}
		db.close();
		return names;
	}

	@Test
	public void listShowsRecordedDownloadsAndOpensAFinishedOne() throws Exception {
		finished("report.pdf", 1536);
		stopped("movie.zip");
		DownloadListActivity activity = Robolectric.setupActivity(DownloadListActivity.class);
		// The finished group starts collapsed, so only its header shows until it is expanded.
		assertEquals(List.of("正在下载(1)", "movie.zip 50% 下载已停止", "已下载(1)"), rows(activity));
		activity.<ExpandableListView>findViewById(R.id.expandableListView).expandGroup(1);
		// 1536 bytes show as 1536/1024 = 1.5KB.
		assertEquals("report.pdf 1.5KB", rows(activity).get(3));

		row(activity, "report.pdf").performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(new File(dl, "report.pdf").getPath(), open.getData().getPath());
		assertEquals("application/pdf", open.getType());
	}

	@Test
	public void renameDeleteAndClearAllActOnFileTableAndList() throws Exception {
		stopped("part.zip");
		finished("a.pdf", 10);
		finished("b.pdf", 10);
		DownloadListActivity activity = Robolectric.setupActivity(DownloadListActivity.class);
		activity.<ExpandableListView>findViewById(R.id.expandableListView).expandGroup(1);

		popupItem(activity, "a.pdf", R.id.file_rename);
		// Renaming onto a name already in the folder fails and leaves the file where it was.
		confirm("b.pdf");
		assertEquals("重命名失败", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(dl, "a.pdf").exists());

		popupItem(activity, "a.pdf", R.id.file_rename);
		confirm("c.pdf");
		assertFalse(new File(dl, "a.pdf").exists());
		assertTrue(new File(dl, "c.pdf").exists());
		assertEquals(List.of("part.zip:0:5", "b.pdf:1:10", "c.pdf:1:10"), table());
		assertEquals("c.pdf 10.0Bytes", rows(activity).get(4));

		popupItem(activity, "c.pdf", R.id.file_delete);
		confirm(null);
		assertFalse(new File(dl, "c.pdf").exists());
		assertEquals(List.of("part.zip:0:5", "b.pdf:1:10"), table());
		// The finished group's count drops from 2 to 1 after the delete.
		assertEquals("已下载(1)", rows(activity).get(2));

		activity.findViewById(R.id.btn_clear).performClick();
		idle();
		confirm(null);
		assertEquals(List.of(), List.of(dl.list()));
		assertEquals(List.of(), table());
		// Clearing empties both the folder and the table, and each group is left with only its
		// empty placeholder.
		assertEquals(List.of("正在下载(0)", "暂无下载内容", "已下载(0)", "暂无下载内容"), rows(activity));
	}

	@Test
	public void aDownloadEndingWhileTheDeleteTaskDialogIsOpenLeavesTheOtherTask() throws Exception {
		stopped("a.zip");
		stopped("b.zip");
		DownloadListActivity activity = Robolectric.setupActivity(DownloadListActivity.class);
		DownloadItem ending = DownloadListActivity.downloadingItems.get(0), chosen = DownloadListActivity.downloadingItems.get(1);
		popupItem(activity, chosen.getFileName(), R.id.file_delete);
		// Finishing the other item while the delete dialog is open moves it out of the running
		// list, so the delete must still act on the item the dialog was opened for.
		ending.setDownloadedSize(10);
		ending.onFinished();
		idle();
		confirm(null);
		// Only the finished item remains, so the deleted one was the chosen item and not the one
		// that took its place.
		assertEquals(List.of(ending.getFileName() + ":1:10"), table());
		assertEquals(List.of(), DownloadListActivity.downloadingItems);
	}

	// job 9
	@Test
	public void aPageDownloadLinkAsksForTheNameAndFetchesTheFileIntoTheList() throws Exception {
		SharedPreferences sp = app.getSharedPreferences(Global.SPFILENAME, 0);
		sp.edit().putBoolean(Global.SP_ISSHOWGUIDEPAGE0, false).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// the guide package announced at start (GuidePageTest) is fetched first
		waitFor(() -> sp.contains(Global.SP_CHECKFORGUIDEPAGESTIME)
				&& DownloadListActivity.downloadingItems.stream().allMatch(DownloadItem::isFinished));
		DownloadListener link = shadowOf(home.getCurrentWebView()).getDownloadListener();
		String url = "http://eap.vendor.example/files/sample.txt";

		link.onDownloadStart(url, "", "attachment; filename=sample.txt", "text/plain", 0);
		idle();
		assertEquals("sample.txt", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		// A name with a path part is rejected with a toast, and nothing is started.
		confirm("../sample.txt");
		assertEquals("文件名无效", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		link.onDownloadStart(url, "", "attachment; filename=sample.txt", "text/plain", 0);
		idle();
		confirm(null);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloadListActivity.class.getName(), started.getComponent().getClassName());
		DownloadItem item = DownloadListActivity.downloadingItems.getFirst();
		DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class, started).setup().get();
		waitFor(() -> !DownloadListActivity.downloadingItems.contains(item)); // finished, and the list has taken its broadcast
		assertArrayEquals(Files.readAllBytes(new File("stubs/files/sample.txt").toPath()),
				Files.readAllBytes(new File(dl, "sample.txt").toPath()));
		assertTrue(rows(activity).toString(), rows(activity).contains("sample.txt 4.0KB"));
		Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
				.filter(n -> "sample.txt".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
		assertEquals("下载完成", done.tickerText);

		// Asking again for a file already downloaded shows a toast and opens the list, but adds no
		// second table row.
		link.onDownloadStart(url, "", "attachment; filename=sample.txt", "text/plain", 0);
		idle();
		confirm(null);
		assertEquals("该文件已下载", ShadowToast.getTextOfLatestToast());
		assertEquals(DownloadListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, table().stream().filter(r -> r.startsWith("sample.txt:")).count());
	}

	// on the local server, not the stand-in: stopping mid-way needs the rest held back
	@Test
	public void stopAndResumeContinueFromTheByteReached() throws Exception {
		String url = base + "big.zip";
		// The cookie set for the address must go with both the first and the resumed request.
		CookieManager.getInstance().setCookie(url, "JSESSIONID=s1");
		HomeActivity.downloadInBackgroud(app, url);
		DownloadItem item = DownloadListActivity.downloadingItems.getLast();
		DownloadListActivity activity = Robolectric.setupActivity(DownloadListActivity.class);
		// The first request stalls at 8192 bytes, which gives a known point to stop at.
		waitFor(() -> item.getDownloadedSize() == SENT_BEFORE_STOP);
		assertTrue(rows(activity).get(1).endsWith("正在下载"));

		row(activity, "big.zip").performClick();
		assertEquals("big.zip 0% 下载已停止", rows(activity).get(1));
		assertEquals(List.of("big.zip:0:" + SENT_BEFORE_STOP), table());
		gate.countDown();
		// the running read ends with the chunk it was waiting for
		waitFor(() -> item.getDownloadedSize() > SENT_BEFORE_STOP);
		// The byte count reached after the last read becomes the Range start of the resumed
		// request.
		int reached = item.getDownloadedSize();

		row(activity, "big.zip").performClick();
		waitFor(() -> !DownloadListActivity.downloadingItems.contains(item)); // finished, and the list has taken its broadcast
		// Exactly two requests: the first from byte 0 and the resume from the byte reached, both
		// with the cookie.
		assertEquals(List.of("/files/big.zip bytes=0- JSESSIONID=s1", "/files/big.zip bytes=" + reached + "- JSESSIONID=s1"), requests);
		assertArrayEquals(data, Files.readAllBytes(new File(dl, "big.zip").toPath()));
		assertEquals(List.of("big.zip:1:" + data.length), table());
		// 20000 bytes show as 20000/1024 = 19.5KB.
		assertEquals(List.of("正在下载(0)", "暂无下载内容", "已下载(1)", "big.zip 19.5KB"), rows(activity));
	}

	@Test
	public void fileNameComesFromTheAddressOrElseFromTheServer() throws Exception {
		DownloadItem known = new DownloadItem(app, base + "report.pdf");
		// A name found in the address is used without contacting the server.
		known.setFileName();
		assertEquals("report.pdf", known.getFileName());
		assertEquals(List.of(), requests);

		DownloadItem asked = new DownloadItem(app, base + "get?name=" + "a%2Fb%5C%E6%8A%A5%E5%91%8A.txt");
		asked.setFileName();
		// The server sends a/b\报告.txt in GBK, and only the part after the last separator is kept.
		assertEquals("报告.txt", asked.getFileName());

		DownloadItem dots = new DownloadItem(app, base + "get?name=..");
		dots.setFileName();
		// A name of .. yields an empty file name.
		assertEquals("", dots.getFileName());
		// Only the two requests with a name query reached the server.
		assertEquals(2, requests.size());
	}

	@Test
	public void aServerThatIgnoresTheRangeOrSendsNoLengthStillGivesTheWholeFile() throws Exception {
		// answers the whole file, chunked, whatever the Range
		server.createContext("/whole/", ex -> {
			// A response length of 0 makes the server send the body chunked, with no
			// Content-Length.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(data);
			ex.close();
		});
		for (int from : new int[] { 0, 100 }) {
			File file = new File(dl, "w" + from + ".zip");
			// The file is pre-filled with from bytes, as if a download had stopped at that point.
			Files.write(file.toPath(), new byte[from]);
			DownloadItem item = new DownloadItem(app, base.replace("/files/", "/whole/") + file.getName());
			item.setFileName(file.getName());
			item.setMimeType("application/zip");
			item.addDownloadItemToDB();
			// the second was stopped after 100 bytes
			item.setTotalSize(from == 0 ? 0 : data.length);
			item.setDownloadedSize(from);
			item.startDownload();
			waitFor(() -> item.isFinished() || item.isFailed());
			assertTrue(item.isFinished());
			// The server ignored the Range even for the item resumed at 100, so the file must be
			// exactly the payload and not 100 bytes followed by it.
			assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		}
		assertEquals(List.of("w100.zip:1:" + data.length, "w0.zip:1:" + data.length), table());
	}
}
