/*
 * Opens the photo viewer the way a page does: HomeActivity's web view loads an eap page,
 * esionPTA.seePhotos is called by reflection with a start index and name/path pairs, and
 * SeePhotosActivity is built from the intent that call started. Tests idle the main looper while
 * downloads run, send one- and two-finger touches to the ViewPager, and check the cache folder,
 * the indicator, which pages still show the spinner, and the shown image's matrix.
 */
package lorvilix.esion.browser.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.ixretro.esionhd.R;
import com.sun.net.httpserver.HttpServer;

import lorvilix.esion.browser.HomeActivity;
import lorvilix.esion.browser.views.HyImageView;
import lorvilix.esion.core.Global;

/** 任务 14：网页经 esionPTA.seePhotos 看图，照片从替身下载并缓存 */
@RunWith(RobolectricTestRunner.class)
public class SeePhotosActivityTest {
	private SeePhotosActivity activity;

	/** 网页调用 seePhotos，打开它启动的看图界面；照片 (名字, 替身上的文件名或完整地址) 成对给出 */
	private void open(int index, String... files) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences(Global.SPFILENAME, 0).edit().putBoolean(Global.SP_ISSHOWGUIDEPAGE0, false).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.getCurrentWebView().loadUrl("http://eap.vendor.example/bws/page");
		String all = "";
		for (int i = 0; i < files.length; i += 2)
			all += ",{'name':'" + files[i] + "','path':'" + (files[i + 1].contains(":") ? "" : "http://eap.vendor.example/files/") + files[i + 1] + "'}";
		Object pta = shadowOf(home.getCurrentWebView()).getJavascriptInterface("esionPTA");
		Method m = pta.getClass().getMethod("seePhotos", String.class);
		m.setAccessible(true);
		m.invoke(pta, "{'index':" + index + ",'allfiles':[" + all.substring(1) + "]}");
		// Idling first runs anything seePhotos posted to the main looper before the started intent
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		activity = Robolectric.buildActivity(SeePhotosActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/** 手指在看图界面上：各手指的 x，y 都是 0 */
	private void touch(int action, float... xs) {
		// Pointer ids 0 and 1 with y 0; only the first xs.length coordinates are used, so at most
		// two fingers are possible.
		PointerCoords[] c = { new PointerCoords(), new PointerCoords() };
		for (int i = 0; i < xs.length; i++)
			c[i].x = xs[i];
		activity.findViewById(R.id.viewPager).dispatchTouchEvent(obtain(0, 0, action, xs.length, new int[] { 0, 1 }, c, 0, 1, 1, 0, 0, 0, 0));
	}

	/** 一根手指从左向右划 */
	private void swipe() {
		touch(ACTION_DOWN, 20);
		touch(ACTION_MOVE, 80);
		touch(ACTION_MOVE, 280);
	}

	/** 第 i 页还是加载动画 */
	private boolean spinning(int i) {
		return ((HyImageView) activity.views.get(i)).getDrawable() instanceof AnimationDrawable;
	}

	/**
	 * In android.graphics.Matrix values, index 0 is the x scale and index 2 the x translation,
	 * which are the two the asserts read.
	 */
	private float[] matrix() {
		float[] v = new float[9];
		activity.currentImageView.getImageMatrix().getValues(v);
		return v;
	}

	@Test
	public void downloadsMissingZoomsDragsRestoresTurnsToCached() throws Exception {
		// a.png 在缓存里（替身没有 gone.png），b.png 从替身下载
		byte[] photo = Files.readAllBytes(Paths.get("stubs/files/photo.png"));
		new File(Global.CACHEPATH).mkdirs();
		Files.write(Paths.get(Global.CACHEPATH, "a.png"), photo);
		open(1, "a.png", "gone.png", "b.png", "photo.png");
		ViewPager pager = activity.findViewById(R.id.viewPager);
		TextView indicator = activity.findViewById(R.id.tv_indicator);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/2", indicator.getText().toString());
		// Polls for up to 10 s until page 1 stops spinning; the sleep gives the download thread
		// time, and the idle runs what that thread posts back.
		for (long end = System.currentTimeMillis() + 10000; spinning(1) && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(photo, Files.readAllBytes(Paths.get(Global.CACHEPATH, "b.png")));

		float[] fit = matrix();
		touch(ACTION_DOWN, 100);
		// Fingers 40 px apart (100, 140) spread to 120 px apart (60, 180), a factor of 3, so the x
		// scale is expected to triple.
		touch(ACTION_POINTER_2_DOWN, 100, 140);
		touch(ACTION_MOVE, 60, 180);
		assertEquals(3 * fit[0], matrix()[0], 0.01);
		touch(ACTION_UP, 60);
		swipe();
		// 放大时一划拖动图片，到它左边为止，不翻页
		assertEquals(3 * fit[0], matrix()[0], 0.01);
		assertEquals(0, matrix()[2], 0.01);
		touch(ACTION_UP, 280);
		assertEquals(1, pager.getCurrentItem());
		touch(ACTION_DOWN, 100);
		touch(ACTION_UP, 100);
		assertArrayEquals(fit, matrix(), 0.01f);
		// 适应屏幕时同样一划翻到上一页
		swipe();
		touch(ACTION_UP, 280);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, pager.getCurrentItem());
		assertEquals("1/2", indicator.getText().toString());
		assertFalse(spinning(0));
		assertTrue(spinning(1));
	}

	@Test
	public void nameOutsideTheCacheFolderIsRefused() throws Exception {
		// A name with .. would resolve outside CACHEPATH; after 300 ms the page must still spin
		// and no file may exist there.
		open(0, "../outside.png", "photo.png");
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(spinning(0));
		assertFalse(new File(Global.CACHEPATH, "../outside.png").exists());
	}

	@Test
	public void imagesOfAnotherHostGetNoPageCookiesAndAFailedDownloadWaitsForItsPage() throws Exception {
		// 另一台主机：c.png 不存在；d.png 先答空文件，再答照片
		byte[] photo = Files.readAllBytes(Paths.get("stubs/files/photo.png"));
		List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			asked.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Cookie"));
			// The count includes this request because add runs first: /d.png gets an empty 200
			// until at least three requests have come, then the photo, and any other path gets
			// 404. A length of -1 sends no body.
			byte[] body = ex.getRequestURI().getPath().equals("/d.png") ? asked.size() > 2 ? photo : new byte[0] : null;
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
			if (body != null)
				ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// A session cookie for the page's own URL; the last assert checks that no request to the
		// other host carried s1.
		CookieManager.getInstance().setCookie("http://eap.vendor.example/bws/page", "JSESSIONID=s1");
		String host = "http://127.0.0.1:" + server.getAddress().getPort();
		open(1, "c.png", host + "/c.png", "d.png", host + "/d.png");
		for (long end = System.currentTimeMillis() + 10000; spinning(1) && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		// Waits for any late request before the count of exactly three is checked.
		Thread.sleep(500);
		server.stop(0);
		assertFalse(spinning(1));
		assertTrue(spinning(0));
		assertFalse(new File(Global.CACHEPATH, "c.png").exists());
		assertEquals(3, asked.size());
		assertFalse(asked.toString(), asked.toString().contains("s1"));
	}
}
