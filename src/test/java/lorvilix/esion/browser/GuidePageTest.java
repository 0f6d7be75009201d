/*
 * Checks the guide pages that HomeActivity shows at start: the built-in guide on first start, and
 * a package the server announces, which is downloaded, unzipped and shown once at a later start.
 * Each test clears the guide and download folders and the static download list, and points
 * external storage at the download folder's parent. start() builds HomeActivity and returns the
 * single activity it launched; readToTheEnd pages through that guide and closes it. checkedAfter
 * waits for the start's background check to store a new check time in shared preferences, which
 * marks the check as finished. Another test feeds a hand-built zip straight to DownloadItem.unZip.
 */
package lorvilix.esion.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.ixretro.esionhd.R;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import lorvilix.esion.browser.components.DownloadItem;
import lorvilix.esion.browser.components.GuidePageActivity;
import lorvilix.esion.core.Global;
import lorvilix.esion.helper.GuidePageDBHelper;

/** Job 17: guide pages at start, the built-in one and those the stand-in announces (stubs/files/guide4.zip). */
@RunWith(RobolectricTestRunner.class)
public class GuidePageTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		File root = new File(Global.DLPATH).getParentFile();
		delete(new File(Global.GUIDEPAGEPATH));
		delete(new File(Global.DLPATH));
		new File(Global.DLPATH).mkdirs();
		// Global fixes its paths when it is loaded; the download must land where the unzip looks.
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		// The download list is static and shared across tests, so it is cleared to let the count
		// of fetched items start at zero.
		DownloadListActivity.downloadingItems.clear();
	}

	@After
	public void tearDown() {
		DownloadListActivity.downloadingItems.clear();
	}

	/**
	 * Deletes depth-first, children before their directory, since File.delete fails on a non-empty
	 * directory. A missing path gives a null listing and is simply skipped.
	 */
	private static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null)
			for (File c : in)
				delete(c);
		f.delete();
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Makes at most 200 passes of 50 ms, about 10 seconds. The final assert fails with "timed
		// out" if the condition never held.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Starts the browser; returns the guide it shows, or null. */
	private Intent start() {
		Robolectric.buildActivity(HomeActivity.class).setup();
		// Takes the first started activity and asserts that no second one was queued, so a start
		// that launches two guides fails here.
		Intent guide = shadowOf(app).getNextStartedActivity();
		assertNull(shadowOf(app).getNextStartedActivity());
		return guide;
	}

	/** Shows the guide, checks its page count and presses the last page's button. */
	private void readToTheEnd(Intent shown, int index, int pages) {
		assertEquals(GuidePageActivity.class.getName(), shown.getComponent().getClassName());
		// index identifies the guide: 0 for the built-in one and 4 for the package from
		// guide4.zip. The default -1 shows a missing extra.
		assertEquals(index, shown.getIntExtra("index", -1));
		GuidePageActivity guide = Robolectric.buildActivity(GuidePageActivity.class, shown).setup().get();
		ViewPager pager = guide.findViewById(R.id.viewPager);
		assertEquals(pages, pager.getAdapter().getCount());
		// Jumps to the last page and idles, so that page is shown before its button is pressed.
		pager.setCurrentItem(pages - 1);
		shadowOf(Looper.getMainLooper()).idle();
		guide.findViewById(R.id.imageButton).performClick();
		assertTrue(guide.isFinishing());
	}

	/**
	 * A package counts as in place only when the database lists its file names and each named file
	 * under GUIDEPAGEPATH plus the type has content. length() is also 0 for a file that does not
	 * exist.
	 */
	private boolean packageInPlace(String type) {
		GuidePageDBHelper db = new GuidePageDBHelper(app);
		String[] names = db.getFileNames(type);
		db.close();
		if (names == null)
			return false;
		for (String name : names)
			if (new File(Global.GUIDEPAGEPATH + type, name).length() == 0)
				return false;
		return true;
	}

	/** Waits for a start's check for guide pages to end; returns the time it kept. */
	private long checkedAfter(long before) throws InterruptedException {
		// The stored time is 0 in a fresh preferences file. Waiting for a value different from
		// before tells this start's check apart from the previous one.
		SharedPreferences sp = app.getSharedPreferences(Global.SPFILENAME, 0);
		waitFor(() -> sp.getLong(Global.SP_CHECKFORGUIDEPAGESTIME, 0) != before);
		return sp.getLong(Global.SP_CHECKFORGUIDEPAGESTIME, 0);
	}

	// job 17
	@Test
	public void theBuiltInGuideAndAnAnnouncedPackageAreEachShownOnce() throws Exception {
		// The first start shows the 4-page built-in guide, while the same start's check downloads
		// guide4.zip in the background.
		readToTheEnd(start(), 0, 4);
		// the package announced at the first start is downloaded and unzipped meanwhile
		waitFor(() -> packageInPlace("4"));
		long checked = checkedAfter(0);
		assertEquals("guide4.zip", DownloadListActivity.downloadingItems.getFirst().getFileName());

		// The second start shows package 4 with 2 pages. Once it has been shown, its folder is
		// removed.
		readToTheEnd(start(), 4, 2);
		checked = checkedAfter(checked);
		assertFalse(new File(Global.GUIDEPAGEPATH + "4").exists());

		// The third start shows nothing, and the download list still holds a single item.
		assertNull(start());
		checkedAfter(checked);
		// nothing fetched again
		assertEquals(1, DownloadListActivity.downloadingItems.size());
	}

	@Test
	public void aPackageWhoseFolderHasNoEntryOfItsOwnUnzipsIntoIt() throws Exception {
		// The zip holds only the entry img/a.png with no img/ directory entry, so unZip must
		// create the parent folder itself.
		File zip = new File(Global.DLPATH, "guide9.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("img/a.png"));
			out.write("png".getBytes());
		}
		new File(Global.GUIDEPAGEPATH + "9").mkdirs();
		DownloadItem.unZip(zip.getPath(), Global.GUIDEPAGEPATH + "9");
		assertEquals("png", new String(Files.readAllBytes(new File(Global.GUIDEPAGEPATH + "9/img/a.png").toPath())));
	}
}
