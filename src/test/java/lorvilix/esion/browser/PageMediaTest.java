/*
 * Robolectric tests that drive the home activity's current web view through its JavaScript
 * interfaces to record, play, pick and photograph media, then follow each upload until the page
 * gets its `javascript:attached(...)` callback. openHome runs before each test: it mounts external
 * storage, builds the home activity, keeps its web view and registers MediaStoreProvider for the
 * media store authority. The js helper calls an interface method by reflection. The test then
 * either finishes the started activity and hands its result back, or delivers picked paths with
 * newIntent. callbacks() pumps the main looper until the upload progress dialog closes, and
 * reply/uploaded parse what the page received. MediaStoreProvider.rows is static and is shared by
 * whichever test sets it before opening the picker.
 */
package lorvilix.esion.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixretro.esionhd.R;

import lorvilix.esion.browser.components.ImagePickerActivity;
import lorvilix.esion.browser.views.CustomWebView;
import lorvilix.esion.core.Global;

/** 网页调用的录音、播放、选图和拍照（任务 12、13）：从当前网页的接口到网页的回调 */
@RunWith(RobolectricTestRunner.class)
public class PageMediaTest {
	/**
	 * Upload endpoint for the tests that expect success; their replies must carry succeed=true and
	 * the stored file names.
	 */
	static final String UPLOAD = "http://eap.vendor.example/bws/upload";
	ActivityController<HomeActivity> homeCtl;
	HomeActivity home;
	CustomWebView page;
	/**
	 * Request captured from the home activity; its intent is passed back to receiveResult so the
	 * result matches that request.
	 */
	IntentForResult started;

	@Before
	public void openHome() {
		// Set before the activity is built, because image() writes under the external storage
		// directory that the app also reads.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		homeCtl = Robolectric.buildActivity(HomeActivity.class).setup();
		home = homeCtl.get();
		page = home.getCurrentWebView();
		// Queries and calls the app makes under MediaStore.AUTHORITY are answered by
		// MediaStoreProvider, not by a real media library.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/**
	 * Single-quoted config the page would pass. With it the upload ends in
	 * `javascript:attached(<reply>,'p1')`, which callbacks() and reply() look for; imageQuality 50
	 * is passed through to the app unchecked.
	 */
	static String config(String url) {
		return "{'upload_url':'" + url + "','post_params':{'docId':'7'},'callFunc':'attached','callParam':'p1','imageQuality':50}";
	}

	/** 网页调用接口 iface 的 method */
	void js(String iface, String method, Object... args) throws Exception {
		// Looks up the object registered on the shadow web view under iface.
		Object o = shadowOf(page).getJavascriptInterface(iface);
		// Invokes every public method with the given name and argument count. If none matches,
		// nothing is called and no error is raised.
		for (Method m : o.getClass().getMethods())
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				// Lets the call go through even when the declaring class is not public.
				m.setAccessible(true);
				m.invoke(o, args);
			}
	}

	/**
	 * Runs the tasks already due on the main looper. Work posted later by background threads needs
	 * another idle.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 后台线程把结果送回主线程，最多等 20 秒 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The 20-second limit is wall-clock time, because the results come from real background
		// threads.
		long end = System.currentTimeMillis() + 20000;
		// Drains the main looper before each check and after each 20 ms sleep, so results posted
		// back from other threads get run.
		for (idle(); !done.getAsBoolean(); idle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** 上传进度框显示着；一个一个执行主线程的任务直到它关闭，收集其间网页收到的回调 */
	List<String> callbacks() throws InterruptedException {
		List<String> urls = new ArrayList<String>();
		// Precondition: the upload has opened a ProgressDialog that is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		// Keeps going while the dialog shows or tasks are queued, so callbacks posted just before
		// the dialog closes are still seen.
		while (dialog.isShowing() || !looper.isIdle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (looper.isIdle())
				Thread.sleep(20);
			else
				looper.runOneTask();
			String url = page.getUrl();
			// Identical callback URLs are recorded once.
			if (url != null && url.startsWith("javascript:attached(") && !urls.contains(url))
				urls.add(url);
		}
		return urls;
	}

	/** 回调 javascript:attached(<上传的应答>,'p1') 中网页收到的应答 */
	static String reply(String url) throws JSONException {
		assertTrue(url, url.startsWith("javascript:attached(") && url.endsWith(")"));
		// "javascript:attached(" is 20 characters; the argument text is wrapped in brackets and
		// parsed as a JSON array, which also accepts the single-quoted 'p1'. For example,
		// `javascript:attached('x','p1')` gives ["x","p1"] and returns "x".
		JSONArray args = new JSONArray("[" + url.substring(20, url.length() - 1) + "]");
		assertEquals(url, "p1", args.getString(1));
		return args.getString(0);
	}

	/** 回调中上传成功的文件名 */
	static String uploaded(String url) throws JSONException {
		// The reply must be a JSON object with succeed true; the first entry of files is returned.
		// Tests match it only by its ending "_" plus the original name.
		JSONObject back = new JSONObject(reply(url));
		assertTrue(back.getBoolean("succeed"));
		return back.getJSONArray("files").getString(0);
	}

	static void click(Activity a, int id) {
		// Drains the main looper after the click so that work the click posts has run before the
		// caller asserts.
		a.findViewById(id).performClick();
		idle();
	}

	static File image(String path) throws Exception {
		// A relative path is placed under external storage; an absolute path, such as the camera
		// output Uri's path, is used as it is.
		File f = new File(path.startsWith("/") ? path : Environment.getExternalStorageDirectory() + "/" + path);
		f.getParentFile().mkdirs();
		// A real 64x48 blue JPEG at quality 100, so the compression and upload code has a
		// decodable image.
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return f;
	}

	AudioRecordActivity openRecorder() throws Exception {
		js("PageToAPad", "pageToRecorder", config(UPLOAD));
		// pageToRecorder must start an activity for result with request code 3; started keeps it
		// so the recorder's result can be returned later.
		started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(3, started.requestCode);
		return Robolectric.buildActivity(AudioRecordActivity.class, started.intent).setup().get();
	}

	@Test
	public void recordsPlaysAndUploadsTheRecordingToThePage() throws Exception {
		AudioRecordActivity rec = openRecorder();
		click(rec, R.id.record_start);
		// The recorder is read from the activity's private field to find the output path it was
		// given.
		MediaRecorder recorder = ReflectionHelpers.getField(rec, "mRecorder");
		File amr = new File(shadowOf(recorder).getOutputPath());
		// Gives the output path real content, so that stop, playback and upload all have a file.
		Files.write(amr.toPath(), "#!AMR\n||||||||||".getBytes()); // 设备录下的声音
		click(rec, R.id.record_stop);
		// A 3000 ms clip with no preparation delay, so prepare completes at once and play can
		// reach STARTED.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(amr.getAbsolutePath()), new MediaInfo(3000, 0));
		MediaPlayer player = ReflectionHelpers.getField(rec, "mediaPlayer");
		click(rec, R.id.record_play);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		click(rec, R.id.record_pause);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		click(rec, R.id.record_ok);
		assertTrue(rec.isFinishing());
		// The recorder finishes with result code 5. That code and its result intent go back to the
		// home activity, which starts exactly one upload of the recording.
		assertEquals(5, shadowOf(rec).getResultCode());
		shadowOf(home).receiveResult(started.intent, 5, shadowOf(rec).getResultIntent());
		List<String> calls = callbacks();
		assertEquals(1, calls.size());
		assertTrue(uploaded(calls.get(0)).endsWith("_" + amr.getName()));
	}

	@Test
	public void playerFetchesBothRecordingsFromTheMailHostAndPlaysThemInTurn() throws Exception {
		// Durations 1000 and 2000 ms; they drive both the "00:01"/"00:02" labels and the looper
		// time needed to finish each clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Global.MAILADDRESSTEST + "/files/voice1.amr"), new MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Global.MAILADDRESSTEST + "/files/voice2.amr"), new MediaInfo(2000, 0));
		// Arguments: the title shown first, its file, then comma-separated titles and files. The
		// two lists pair up as 会议/voice1.amr and 补充/voice2.amr.
		js("PageToAPad", "androidShowPlayer", "会议", "voice1.amr", "会议,补充", "voice1.amr,voice2.amr");
		started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(2, started.requestCode);
		AudioRecordActivity player = Robolectric.buildActivity(AudioRecordActivity.class, started.intent).setup().get();
		TextView name = player.findViewById(R.id.record_showName);
		// The list loads off the main thread, so the test polls until the first entry "1/2 会议" is
		// showing.
		waitFor(() -> name.getText().toString().equals("1/2 会议"));
		assertEquals("00:01", ((TextView) player.findViewById(R.id.play_time)).getText().toString());
		// Advancing the main looper clock by the first clip's 1000 ms completes it, and playback
		// moves on to the second entry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("2/2 补充", name.getText().toString());
		assertEquals("00:02", ((TextView) player.findViewById(R.id.play_time)).getText().toString());
		// After the second clip's 2000 ms the list is done: play is enabled again and pause is
		// disabled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(player.findViewById(R.id.record_play).isEnabled());
		assertFalse(player.findViewById(R.id.record_pause).isEnabled());
	}

	@Test
	public void playPressedBeforeTheListHasLoadedStillStartsAtTheFirstRecording() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Global.MAILADDRESSTEST + "/files/voice1.amr"), new MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Global.MAILADDRESSTEST + "/files/voice2.amr"), new MediaInfo(2000, 0));
		js("PageToAPad", "androidShowPlayer", "会议", "voice1.amr", "会议,补充", "voice1.amr,voice2.amr");
		// Only create and start run here, so the list has not begun loading when play is pressed.
		ActivityController<AudioRecordActivity> ctl = Robolectric.buildActivity(AudioRecordActivity.class,
				shadowOf(home).getNextStartedActivityForResult().intent).create().start();
		click(ctl.get(), R.id.record_play); // 列表在 onResume 才开始载入
		ctl.resume();
		TextView name = ctl.get().findViewById(R.id.record_showName);
		// Waits for any "n/2" title and then requires that it is the first one, so pressing play
		// early does not skip or shift the start.
		waitFor(() -> name.getText().toString().contains("/2 "));
		assertEquals("1/2 会议", name.getText().toString());
	}

	@Test
	public void longRecordingHintsAfterTwoMinutesAndWidensTheBarBySixMinutes() throws Exception {
		AudioRecordActivity rec = openRecorder();
		click(rec, R.id.record_start);
		TextView name = rec.findViewById(R.id.record_showName);
		SeekBar bar = rec.findViewById(R.id.record_progress);
		String hint = "（录音已超过2分钟，请先上传再录音，以免上传失败）";
		// Jumps the elapsed-seconds counter to 120; the next timer tick takes it past two minutes
		// and shows the hint.
		ReflectionHelpers.setField(rec, "processTime", 120); // 已录两分钟，下一秒越过
		waitFor(() -> name.getText().toString().equals(hint));
		// 360 seconds, the six minutes of the test's name.
		assertEquals(360, bar.getMax());
		ReflectionHelpers.setField(rec, "processTime", 360);
		// Once the counter reaches 360 the bar widens again, by six minutes to 720 seconds. The
		// time label then reads 12:00, and the hint stays.
		waitFor(() -> bar.getMax() == 720);
		assertEquals("12:00", ((TextView) rec.findViewById(R.id.play_time)).getText().toString());
		assertEquals(hint, name.getText().toString());
		// Stops the recorder before the test ends.
		click(rec, R.id.record_stop);
	}

	/** 设备的媒体库：查询给出 rows（已按路径排序），登记文件（相机输出）时给回它的地址 */
	static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static and never reset by openHome, so it keeps whatever the last test set; the picker
		 * tests assign it before opening the picker.
		 */
		static String[] rows = {};

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Each row holds only its path, as a one-value array, so the query yields one column
			// in the order rows holds.
			MatrixCursor c = new MatrixCursor(projection);
			for (String p : rows)
				c.addRow(new Object[] { p });
			return c;
		}

		/**
		 * The method name is ignored; arg is treated as a file path.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void pickerListsFoldersTakesAtMostNineAndUploadsTheCompressedPicks() throws Exception {
		// Ten images in DCIM/Camera and one in Pictures/Screenshots, giving two folders named
		// after their last directory with counts 10 and 1.
		String[] paths = new String[11];
		for (int i = 0; i < 10; i++)
			paths[i] = image("DCIM/Camera/IMG_" + i + ".jpg").getPath();
		paths[10] = image("Pictures/Screenshots/shot.jpg").getPath();
		MediaStoreProvider.rows = paths;
		js("esionPTA", "openImagePicker", config(UPLOAD));
		ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		ListView folders = picker.findViewById(R.id.listView);
		assertEquals(2, folders.getAdapter().getCount());
		assertEquals("Screenshots(1)", ((TextView) folders.getAdapter().getView(1, null, folders).findViewById(R.id.name)).getText().toString());
		View camera = folders.getAdapter().getView(0, null, folders);
		assertEquals("Camera(10)", ((TextView) camera.findViewById(R.id.name)).getText().toString());
		camera.performClick();
		GridView grid = picker.findViewById(R.id.gridView);
		assertEquals(10, grid.getAdapter().getCount());
		// Choosing all ten goes past the limit of nine; the tenth pick is refused with a toast.
		for (int i = 0; i < 10; i++)
			grid.getAdapter().getView(i, null, grid).performClick();
		assertEquals("最多只能添加9张图片", ShadowToast.getTextOfLatestToast());
		LinearLayout chosen = picker.findViewById(R.id.linearLayout);
		assertEquals(9, chosen.getChildCount());
		// Clicking a chosen thumbnail removes it. Removing the child at index 2 until two remain
		// leaves the first two picks, IMG_0 and IMG_1.
		while (chosen.getChildCount() > 2)
			chosen.getChildAt(2).performClick();
		click(picker, R.id.btnOk);
		Intent back = shadowOf(picker).getNextStartedActivity();
		List<String> sent = back.getStringArrayListExtra("paths");
		// OK sends the paths of the compressed copies under COMPRESSPATH, keeping the original
		// file names and pick order.
		assertEquals(Arrays.asList(Global.COMPRESSPATH + "/IMG_0.jpg", Global.COMPRESSPATH + "/IMG_1.jpg"), sent);
		// Hands the picker's intent back to the home activity, which starts the upload and its
		// progress dialog.
		homeCtl.newIntent(back);
		List<String> calls = callbacks();
		assertEquals(2, calls.size());
		assertTrue(uploaded(calls.get(0)).endsWith("_IMG_0.jpg") && uploaded(calls.get(1)).endsWith("_IMG_1.jpg"));
		// The last toast sums up the batch: two files, both uploaded.
		assertEquals("上传完成\n总共2个，已上传2个", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRecycledPickerRowGetsNoLateThumbnailOfItsFormerImage() throws Exception {
		MediaStoreProvider.rows = new String[] { image("DCIM/A/IMG_0.jpg").getPath(), image("DCIM/A/IMG_1.jpg").getPath() };
		js("esionPTA", "openImagePicker", config(UPLOAD));
		ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		ListView folders = picker.findViewById(R.id.listView);
		folders.getAdapter().getView(0, null, folders).performClick();
		GridView grid = picker.findViewById(R.id.gridView);
		// Runs main-thread tasks one at a time, at most 100, until the grid has laid out its first
		// views.
		for (int i = 0; i < 100 && grid.getChildCount() == 0; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// IMG_0 的缩略图已做好，等着主线程；这时表格把它那格改给 IMG_1 用
		Thread.sleep(500);
		// Passes the cell built for position 0 as the convertView for position 1, as the grid does
		// when it recycles a row.
		ImageView img = grid.getAdapter().getView(1, grid.getChildAt(0), grid).findViewById(R.id.item_img);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Each pending task, including a thumbnail for IMG_0 that finished late, must not put that
		// image into the reused cell. Robolectric's bitmap description names the file a bitmap was
		// decoded from.
		do {
			looper.runOneTask();
			Bitmap shown = ((BitmapDrawable) img.getDrawable()).getBitmap();
			assertTrue(shown == null || !shadowOf(shown).getDescription().contains("IMG_0"));
		} while (!looper.isIdle());
	}

	@Test
	public void cameraPhotoIsCompressedAndUploaded() throws Exception {
		js("esionPTA", "takeCameraPhoto", config(UPLOAD));
		started = shadowOf(home).getNextStartedActivityForResult();
		// The page's call must launch the camera with an EXTRA_OUTPUT Uri, and the test writes the
		// photo to that Uri's path.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = image(out.getPath()); // 相机写下的照片
		// The result carries no data because the photo is already at the output path. The
		// compressed copy must exist straight after the result, before any upload task runs.
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(new File(Global.COMPRESSPATH, photo.getName()).exists());
		List<String> calls = callbacks();
		assertEquals(1, calls.size());
		assertTrue(uploaded(calls.get(0)).endsWith("_" + photo.getName()));
	}

	@Test
	public void cancelStopsTheUpload() throws Exception {
		// Sets the upload config; the paths are then delivered directly with newIntent, without
		// running the picker.
		js("esionPTA", "openImagePicker", config(UPLOAD));
		ArrayList<String> paths = new ArrayList<String>(Arrays.asList(image("a/one.jpg").getPath(), image("a/two.jpg").getPath()));
		homeCtl.newIntent(new Intent(home, HomeActivity.class).putStringArrayListExtra("paths", paths));
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog's positive button cancels the batch.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The cancel toast reports zero of two uploaded, and the failure toast follows later from
		// the background work.
		assertTrue(ShadowToast.showedToast("总共2个，已上传0个"));
		waitFor(() -> "上传附件失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialog.isShowing());
		// The second file never reaches the page.
		assertFalse(String.valueOf(page.getUrl()).contains("two.jpg"));
	}

	@Test
	public void aReplyWithQuotesReachesThePageAsItIs() throws Exception {
		// 登录替身对缺少用户名的请求答一段带单引号的文字
		js("esionPTA", "openImagePicker", config("https://sso.vendor.example/ssoAuth/remoteLogin"));
		// reply() only parses if the quotes inside the reply were escaped in the javascript: URL,
		// and the text must come back unchanged.
		ArrayList<String> paths = new ArrayList<String>(Arrays.asList(image("a/one.jpg").getPath()));
		homeCtl.newIntent(new Intent(home, HomeActivity.class).putStringArrayListExtra("paths", paths));
		List<String> calls = callbacks();
		assertEquals(1, calls.size());
		assertEquals("<cas:remoteErroBack><info value='用户名或密码错误'></info><cas:code>1</cas:code></cas:remoteErroBack>", reply(calls.get(0)));
	}

	@Test
	public void failedUploadSaysSo() throws Exception {
		// A path with no handler on the upload host, so the upload fails.
		String url = "http://eap.vendor.example/bws/nowhere";
		js("esionPTA", "openImagePicker", config(url));
		ArrayList<String> paths = new ArrayList<String>(Arrays.asList(image("a/one.jpg").getPath()));
		homeCtl.newIntent(new Intent(home, HomeActivity.class).putStringArrayListExtra("paths", paths));
		// A failed upload sends no callback. An error toast naming the URL appears first, and a
		// general failure toast is shown last.
		assertTrue(callbacks().isEmpty());
		assertTrue(ShadowToast.showedToast("上传附件发生错误：\n" + url));
		assertEquals("上传附件失败！", ShadowToast.getTextOfLatestToast());
	}
}
