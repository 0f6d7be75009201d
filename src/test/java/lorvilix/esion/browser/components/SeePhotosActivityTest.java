package lorvilix.esion.browser.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixretro.esionhd.R;
import com.sun.net.httpserver.HttpServer;

import lorvilix.esion.core.Global;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SeePhotosActivityTest {

	private HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();
	private byte[] png;

	/** A photo server on a free local port: every /files/ address answers with the photo. */
	@Before
	public void serve() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
		png = out.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** The extras as CustomWebView.seePhotos builds them. */
	private SeePhotosActivity open(int index, String... names) {
		String[] paths = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			paths[i] = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + new File(names[i]).getName();
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeePhotosActivity.class)
				.putExtra("index", index).putExtra("pathArray", paths).putExtra("nameArray", names)
				.putExtra("url", "http://eap.vendor.example/bws/page");
		return Robolectric.buildActivity(SeePhotosActivity.class, intent).setup().get();
	}

	@Test
	public void opensAtIndexDownloadsMissingShowsCachedAndTurnsPages() throws Exception {
		new File(Global.CACHEPATH).mkdirs();
		Files.write(new File(Global.CACHEPATH, "a.png").toPath(), png);
		SeePhotosActivity activity = open(1, "a.png", "b.png");
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		TextView indicator = (TextView) activity.findViewById(R.id.tv_indicator);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/2", indicator.getText().toString());
		long end = System.currentTimeMillis() + 10000;
		while (activity.currentImageView.getDrawable() instanceof AnimationDrawable && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(activity.currentImageView.getDrawable() instanceof AnimationDrawable);
		assertArrayEquals(png, Files.readAllBytes(new File(Global.CACHEPATH, "b.png").toPath()));

		pager.setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/2", indicator.getText().toString());
		assertFalse(((ImageView) activity.views.get(0)).getDrawable() instanceof AnimationDrawable);
		assertTrue(((ImageView) activity.views.get(1)).getDrawable() instanceof AnimationDrawable);
		assertEquals(1, requests.get());
	}

	@Test
	public void nameOutsideTheCacheFolderIsRefused() throws Exception {
		SeePhotosActivity activity = open(0, "../outside.png");
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.currentImageView.getDrawable() instanceof AnimationDrawable);
		assertEquals(0, requests.get());
		assertFalse(new File(Global.CACHEPATH, "../outside.png").exists());
	}
}
