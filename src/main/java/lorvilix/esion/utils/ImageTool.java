/*
 * Bitmap helpers that re-encode an image as JPEG in memory, write one as a JPEG file under the
 * compress folder, and load a file scaled down by a power-of-two sample rate.
 */
package lorvilix.esion.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import lorvilix.esion.core.Global;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageTool {

	/**
	 * 按质量重新编码为 JPEG
	 */
	public static Bitmap compressImage(Bitmap image, int quality) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// The result is a new bitmap decoded from the JPEG bytes, so it carries the quality loss
		// and has no alpha channel.
		return BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()));
	}

	/**
	 * 保存到压缩目录，返回文件路径
	 */
	public static String saveImg(Bitmap bitmap, String name) throws Exception {
		File dir = new File(Global.COMPRESSPATH);
		if (!dir.exists())
			dir.mkdirs();
		// The name is appended to COMPRESSPATH by plain concatenation, and an existing file of
		// that name is overwritten.
		String path = Global.COMPRESSPATH + name;
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.flush();
		out.close();
		return path;
	}

	/**
	 * 按尺寸采样加载图片：两边都不小于要求的最大 2 的幂采样率
	 */
	public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		// Doubles while one more halving still meets both limits: a 4000x3000 file asked for
		// 1000x1000 gets 2, since 4000/4=1000 passes but 3000/4=750 fails.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
			inSampleSize *= 2;
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
