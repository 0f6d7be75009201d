/*
 * Drives the on-site feedback flow under Robolectric, where a menu item opens a NewFace overlay on
 * HomeActivity. Synthetic touches select an area and draw with the overlay's toolbar, and saving
 * passes the screenshot name and upload result to FeedBackActivity, whose form posts the feedback.
 * The touch helpers dispatch events to the decor view and then idle the main looper, so posted UI
 * work runs before the next step; waitFor polls for work that other threads post back. Uploaded
 * images and the feedback log are read back over HTTP from the server's /botAssist/ folder, so the
 * upload tests need that server running.
 */
package lorvilix.esion.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.af1002.wc.NewFace;
import com.ixretro.esionhd.R;

import lorvilix.esion.core.Global;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedBackTest {

	/**
	 * Runs before each test so that starting HomeActivity launches no guide activity, which would
	 * otherwise be the next started activity the upload test waits for.
	 */
	@Before
	public void guideSeen() {
		// the built-in guide was seen at an earlier start (first start: GuidePageTest)
		RuntimeEnvironment.getApplication().getSharedPreferences(Global.SPFILENAME, 0).edit().putBoolean(Global.SP_ISSHOWGUIDEPAGE0, false).commit();
	}

	/** Idles the main looper until done, for work that other threads post back. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The deadline is 20 seconds from the call, and the loop fails with "timed out" rather
		// than hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each pass sleeps 50 ms so background threads can progress, then idles the looper so
			// the callbacks they posted run on this thread.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A file the stand-in stored (it serves its uploads folder under /botAssist/), empty when it has none. */
	private static byte[] stored(String name) throws IOException {
		// Each call opens a fresh connection. Any status other than 200, such as 404 for a file
		// not stored, yields an empty array, so a byte comparison fails instead of throwing.
		HttpURLConnection c = (HttpURLConnection) new URL("http://ai.vendor.example:12580/botAssist/" + name).openConnection();
		return c.getResponseCode() == 200 ? c.getInputStream().readAllBytes() : new byte[0];
	}

	/** A finger on the screen: x and y in the window. */
	private static void touch(HomeActivity home, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Dispatching to the decor view routes the event by window position as a real finger
		// would, so callers add the overlay's origin to overlay-local coordinates.
		home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags a finger from (x1, y1) to (x2, y2), window coordinates. */
	private static void drag(HomeActivity home, int x1, int y1, int x2, int y2) {
		// Sends four events: down, a move to the midpoint (integer division, so 40 and 220 give
		// 130), a move to the end, and up. A handler that tracks moves therefore sees movement
		// before the up.
		touch(home, MotionEvent.ACTION_DOWN, x1, y1);
		touch(home, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
		touch(home, MotionEvent.ACTION_MOVE, x2, y2);
		touch(home, MotionEvent.ACTION_UP, x2, y2);
	}

	/** Taps the i-th toolbar button of NewFace (color, rectangle, oval, arrow, pen, text, undo, save, exit). */
	private static void tapTool(HomeActivity home, NewFace nf, int i) {
		// Follows a fixed layout path from the overlay to the row of buttons, so any change to
		// NewFace's view hierarchy breaks this lookup.
		ViewGroup toolBar = (ViewGroup) ((ViewGroup) ((ViewGroup) nf.getChildAt(0)).getChildAt(2)).getChildAt(0);
		View button = toolBar.getChildAt(i);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		// Taps the button's centre in window coordinates, so the tap goes through the overlay's
		// own touch handling rather than performClick.
		touch(home, MotionEvent.ACTION_DOWN, at[0] + button.getWidth() / 2, at[1] + button.getHeight() / 2);
		touch(home, MotionEvent.ACTION_UP, at[0] + button.getWidth() / 2, at[1] + button.getHeight() / 2);
	}

	/**
	 * Depth-first search that returns the first NewFace in child order, or null when the tree
	 * holds none; the tests use null to show the overlay was removed.
	 */
	private static NewFace find(View v) {
		if (v instanceof NewFace)
			return (NewFace) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			NewFace nf = find(((ViewGroup) v).getChildAt(i));
			if (nf != null)
				return nf;
		}
		return null;
	}

	/** Menu → "现场反馈", a tap on the mask (which selects nothing), then selects the area (40,40)-(220,200) of the overlay; returns the overlay and its origin in the window. */
	private static NewFace startAndSelect(HomeActivity home, int[] origin) {
		home.findViewById(R.id.btn_menu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView grid = (GridView) menu.getContentView().findViewById(R.id.gv_menu);
		// Position 4 of the menu grid opens the feedback overlay. The adapter's view for that
		// position is passed so the item click listener fires as it would from a tap.
		grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
		shadowOf(Looper.getMainLooper()).idle();
		// The overlay sits in the window's view tree, so it is found from the decor view. origin
		// receives its top-left corner in window coordinates, which every later touch adds.
		NewFace nf = find(home.getWindow().getDecorView());
		nf.getLocationInWindow(origin);
		// A plain tap at (20,20) comes first. The drag after it gives a selection 180 wide and 160
		// tall (220-40 by 200-40).
		touch(home, MotionEvent.ACTION_DOWN, origin[0] + 20, origin[1] + 20);
		touch(home, MotionEvent.ACTION_UP, origin[0] + 20, origin[1] + 20);
		drag(home, origin[0] + 40, origin[1] + 40, origin[0] + 220, origin[1] + 200);
		return nf;
	}

	@Test
	public void drawSaveUploadAndSubmit() throws Exception {
		// The upload and the submission then run with no platform session.
		Global.EAPCOOKIE = null; // not signed in to the platform: the job runs without its cookie
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		int[] o = new int[2];
		NewFace nf = startAndSelect(home, o);
		// Tool 1 plus a drag inside the selection draws a rectangle. Tool 7 then saves, which must
		// remove the overlay at once.
		tapTool(home, nf, 1);
		drag(home, o[0] + 60, o[1] + 60, o[0] + 180, o[1] + 150);
		tapTool(home, nf, 7);
		assertNull(find(home.getWindow().getDecorView()));

		// The screenshot upload runs off the main thread, and the form is started only once it
		// reports back, so the test polls for it.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(FeedBackActivity.class.getName(), intent.getComponent().getClassName());
		String fileName = intent.getStringExtra("fileName");
		String fileInfo = intent.getStringExtra("fileInfo");
		// fileInfo begins with "success;" and its second field names the stored image, which is
		// then compared byte for byte with the saved file.
		assertTrue(fileInfo, fileInfo.startsWith("success;"));
		File shot = new File(Environment.getExternalStorageDirectory(), fileName);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(shot.getPath(), size);
		// The saved screenshot covers only the selection: 220-40 = 180 wide and 200-40 = 160 tall.
		assertEquals(180, size.outWidth); // the selected area
		assertEquals(160, size.outHeight);
		String image = fileInfo.split(";")[1];
		assertArrayEquals(Files.readAllBytes(shot.toPath()), stored(image));

		// The form is built from the same intent, so it reads fileName and fileInfo just as the
		// real launch does.
		FeedBackActivity form = Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();
		assertNotNull(((ImageView) form.findViewById(R.id.img_result)).getDrawable());
		// The first radio button sets the title to its type in brackets. The log row must carry
		// the same type without brackets as FTYPE.
		form.findViewById(R.id.btn_radio1).performClick();
		EditText title = (EditText) form.findViewById(R.id.edit_title);
		assertEquals("【问题】", title.getText().toString());
		((EditText) form.findViewById(R.id.edit_info)).setText("按钮位置不对");
		form.findViewById(R.id.btn_ok).performClick();
		// Submitting fetches a serial number and posts over the network. The success toast marks
		// the end, after which the form is finishing.
		waitFor(() -> "现场反馈成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(form.isFinishing());
		// The server appends one line per submission, so the last row is this test's. It must hold
		// the subject, the type, a serial number starting with YJFK, the image URL and the typed
		// text.
		String[] rows = new String(stored("feedback.log"), StandardCharsets.UTF_8).split("\n");
		String row = rows[rows.length - 1];
		assertTrue(row, row.contains("\"FSUBJECT\":\"【问题】\"") && row.contains("\"FTYPE\":\"问题\"")
				&& row.contains("\"FNUMBER\":\"YJFK") && row.contains("http://ai.vendor.example:12580/botAssist/" + image) && row.contains("按钮位置不对"));
	}

	/** Number of drawn pixels in the rectangle (x1,y1)-(x2,y2) of the overlay's drawing layer. */
	private static int drawn(NewFace nf, int x1, int y1, int x2, int y2) {
		// The drawing layer is the ImageView at child 0 of the overlay's first child. Its bitmap
		// is read directly, so the coordinates are overlay-local, not window ones.
		Bitmap drawing = ((BitmapDrawable) ((ImageView) ((ViewGroup) nf.getChildAt(0)).getChildAt(0)).getDrawable()).getBitmap();
		int n = 0;
		// Counts pixels with non-zero alpha in the half-open box [x1,x2) by [y1,y2); an untouched
		// transparent layer gives 0. For example, the box (50,110)-(150,150) checks 100 × 40 =
		// 4000 pixels.
		for (int x = x1; x < x2; x++)
			for (int y = y1; y < y2; y++)
				n += Color.alpha(drawing.getPixel(x, y)) != 0 ? 1 : 0;
		return n;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // canvas drawing reaches the pixels
	public void undoRedrawsTextAndNumbersInPlace() throws Exception {
		// Native graphics mode is needed here because the checks count real pixels written by
		// Canvas.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		int[] o = new int[2];
		NewFace nf = startAndSelect(home, o);
		tapTool(home, nf, 5); // text: a box (50,110)-(150,150), typed into
		drag(home, o[0] + 50, o[1] + 110, o[0] + 150, o[1] + 150);
		// Typed text lives in EditTexts under the overlay's fourth child. The test ends the text
		// with an outside tap before counting its pixels on the layer.
		ViewGroup texts = (ViewGroup) ((ViewGroup) nf.getChildAt(0)).getChildAt(3);
		((EditText) texts.getChildAt(0)).setText("文字");
		shadowOf(Looper.getMainLooper()).idle();
		tapTool(home, nf, 1); // rectangle; a tap outside the area ends the text
		touch(home, MotionEvent.ACTION_DOWN, o[0] + 10, o[1] + 10);
		touch(home, MotionEvent.ACTION_UP, o[0] + 10, o[1] + 10);
		// The text's pixel count is kept so that, after the undo, the same box can be checked for
		// exactly the same count.
		int text = drawn(nf, 50, 110, 150, 150);
		assertTrue(text > 0);
		drag(home, o[0] + 120, o[1] + 60, o[0] + 210, o[1] + 100); // its number 1 at (100,60)
		tapTool(home, nf, 4); // pen from (200,180)
		drag(home, o[0] + 200, o[1] + 180, o[0] + 210, o[1] + 190);
		tapTool(home, nf, 6); // undo: the pen stroke goes, the rest is drawn again where it was
		// An equal count in the same box shows the text was redrawn at its place. The box
		// (80,40)-(110,80) surrounds the rectangle's number at (100,60), and zero pixels around
		// (200,180) show the undone pen stroke left nothing.
		assertEquals(text, drawn(nf, 50, 110, 150, 150));
		assertTrue(drawn(nf, 80, 40, 110, 80) > 0);
		assertEquals(0, drawn(nf, 180, 160, 220, 200)); // not at the pen's start
	}

	@Test
	public void exitWithoutSavingPostsNothing() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		NewFace nf = startAndSelect(home, new int[2]);
		// Tool 8 exits without saving. The overlay must go, the save name must stay empty, and no
		// screenshot folder may appear on external storage.
		tapTool(home, nf, 8);
		assertNull(find(home.getWindow().getDecorView()));
		assertEquals("", nf.getSaveFileName());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "screenshot").exists());
		// A one-second wait and an idle give any posted upload or activity start time to appear;
		// none may.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void aFormWithoutScreenshotSendsQuotesAndBackslashesAsTyped() throws Exception {
		// Built without an intent, so the form has no screenshot extras and its post button is
		// pressed directly.
		FeedBackActivity form = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		String title = "【建议】\"导出\"按钮 C:\\temp";
		((EditText) form.findViewById(R.id.edit_title)).setText(title);
		((EditText) form.findViewById(R.id.edit_info)).setText("点\"导出\"没有反应");
		form.findViewById(R.id.btn_post).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("现场反馈成功", ShadowToast.getTextOfLatestToast());
		String log = new String(stored("feedback.log"), StandardCharsets.UTF_8);
		// JSONObject.quote gives the JSON-escaped title. Finding it in the log shows the quotes
		// and backslash were sent escaped once, as typed, neither dropped nor doubled.
		assertTrue(log, log.contains("\"FSUBJECT\":" + JSONObject.quote(title)));
	}

	@Test
	public void failedSerialNumberKeepsTheForm() throws Exception {
		// The extras report a successful upload with an image name, so the form goes on to request
		// a serial number.
		Intent intent = new Intent().putExtra("fileInfo", "success;a.png");
		FeedBackActivity form = Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();
		// Through a proxy at the stand-in's upload port, which answers no serial number (404).
		System.setProperty("http.proxyHost", "127.0.0.1");
		// HttpURLConnection reads these system properties when it connects. They are cleared in
		// finally because system properties outlive the test and would redirect the other tests'
		// HTTP calls.
		System.setProperty("http.proxyPort", "12580");
		try {
			form.findViewById(R.id.btn_post).performClick();
			waitFor(() -> "获取单号失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		// When the serial number fails, the form stays open.
		assertFalse(form.isFinishing());
	}
}
