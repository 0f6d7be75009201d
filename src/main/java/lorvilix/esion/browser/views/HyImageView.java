/*
 * Shows a bitmap through an image matrix that the caller's touch handling drives. init and
 * getOldDist record a gesture's start and save the matrix. drag and zoom rebuild the matrix from
 * that saved copy. up resets it to the fit view when asked or when it has shrunk too far. setView
 * recentres the image and applies the matrix, since drag, zoom and up only change it.
 * setScreenSize computes the fit-to-screen matrix once and starts from it. getNext and getBack
 * tell the caller whether an edge has been reached, for paging.
 */
package lorvilix.esion.browser.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可拖动、两指缩放的图片 通过图片矩阵显示
 * 图片先适应屏幕显示; 双击(RECOVER)或缩得比适应屏幕还小时恢复
 */
public class HyImageView extends ImageView {

	/**
	 * The mode value that up treats as a request to return to the fit view.
	 */
	private final int RECOVER = 3;

	private Bitmap bitmap;
	private int screenWidth;
	private int screenHeight;
	// 适应屏幕时的矩阵和比例
	private Matrix fitMatrix = new Matrix();
	private float fitScale = 1f;
	private Matrix matrix = new Matrix();
	// 手势开始时的矩阵
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;

	public HyImageView(Context context) {
		super(context);
	}

	/**
	 * 显示图片 按屏幕大小缩放并居中
	 */
	public void setScreenSize(Context context, int width, int height, Bitmap bm) {
		screenWidth = width;
		screenHeight = height;
		bitmap = bm;
		// The smaller ratio lets the whole image fit. A 1080x1920 screen and a 2160x1440 bitmap
		// give min(0.5, 1.333) = 0.5, and the 1080x720 result is then shifted by (0, 600) to
		// centre it.
		fitScale = Math.min((float) width / bm.getWidth(), (float) height / bm.getHeight());
		fitMatrix.setScale(fitScale, fitScale);
		fitMatrix.postTranslate((width - bm.getWidth() * fitScale) / 2, (height - bm.getHeight() * fitScale) / 2);
		setImageBitmap(bm);
		setScaleType(ScaleType.MATRIX);
		setInit();
	}

	public Bitmap getImageBitmap() {
		return bitmap;
	}

	/**
	 * 恢复到适应屏幕的显示
	 */
	public void setInit() {
		matrix.set(fitMatrix);
		setImageMatrix(matrix);
	}

	/**
	 * 主点按下 记下起点
	 */
	public void init(MotionEvent event) {
		savedMatrix.set(matrix);
		start.set(event.getX(), event.getY());
	}

	public void drag(MotionEvent event) {
		// Starting from the matrix saved at the press means each move applies the total finger
		// offset rather than adding up steps.
		matrix.set(savedMatrix);
		matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
	}

	/**
	 * 副点按下 记下两指间距和中点
	 */
	public float getOldDist(MotionEvent event) {
		// Also saves the current matrix, so zoom scales the matrix as it stood when the second
		// finger went down, around the fingers' midpoint.
		oldDist = spacing(event);
		savedMatrix.set(matrix);
		mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
		return oldDist;
	}

	public void zoom(MotionEvent event) {
		// 副点已松开
		if (event.getPointerCount() < 2) {
			return;
		}
		float newDist = spacing(event);
		// A spacing of 10 or less leaves the matrix unchanged, so pinching the fingers together
		// cannot shrink the image toward nothing.
		if (newDist > 10f) {
			matrix.set(savedMatrix);
			float scale = newDist / oldDist;
			matrix.postScale(scale, scale, mid.x, mid.y);
		}
	}

	/**
	 * 应用矩阵: 比屏幕小的方向居中, 比屏幕大的方向不留空边
	 */
	public void setView() {
		RectF rect = getRect();
		float dx = 0, dy = 0;
		// On each axis, an image no wider than the screen is centred, and a wider one is only
		// moved to close a gap at an edge. For example, width 1500 on a 1080 screen with left at
		// 20 shifts by -20.
		if (rect.width() <= screenWidth) {
			dx = (screenWidth - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < screenWidth) {
			dx = screenWidth - rect.right;
		}
		if (rect.height() <= screenHeight) {
			dy = (screenHeight - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < screenHeight) {
			dy = screenHeight - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	/**
	 * 手势结束 双击或缩小到不足屏幕时恢复
	 */
	public void up(int mode) {
		float[] values = new float[9];
		matrix.getValues(values);
		// MSCALE_X is the current horizontal scale; below fitScale the image is smaller than the
		// fit view.
		if (mode == RECOVER || values[Matrix.MSCALE_X] < fitScale) {
			matrix.set(fitMatrix);
		}
	}

	/**
	 * 图片右边已到屏幕右边 可翻到下一页
	 */
	public boolean getNext() {
		// Allows one pixel of slack at the edge.
		return getRect().right <= screenWidth + 1;
	}

	/**
	 * 图片左边已到屏幕左边 可翻到上一页
	 */
	public boolean getBack() {
		return getRect().left >= -1;
	}

	private RectF getRect() {
		// The bitmap's bounds mapped through the current matrix give the image's rectangle on
		// screen.
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(rect);
		return rect;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
