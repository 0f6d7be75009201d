/*
 * Draws a centred row of totalPage dots of a fixed size with a gap between them, using one
 * drawable for the dot at currentPage and another for the rest. Each setter triggers a redraw. The
 * drawables and sizes are read from resources once, in the constructor.
 */
package lorvilix.esion.browser.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ixretro.esionhd.R;

/**
 * 引导页下方的页码圆点：一行 totalPage 个点，当前页用 dot_selected，其余用 dot_unselected。
 */
public class IndicatorView extends View {

	private int totalPage;
	private int currentPage;
	private Drawable selected, unselected;
	private int dotWidth, dotHeight, space;

	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		selected = context.getResources().getDrawable(R.drawable.dot_selected);
		unselected = context.getResources().getDrawable(R.drawable.dot_unselected);
		dotWidth = context.getResources().getDimensionPixelSize(R.dimen.indicatorview_width);
		dotHeight = context.getResources().getDimensionPixelSize(R.dimen.indicatorview_height);
		space = context.getResources().getDimensionPixelSize(R.dimen.indicatorview_space);
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
		invalidate();
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 圆点整体水平居中、垂直居中
		int rowWidth = totalPage * dotWidth + Math.max(totalPage - 1, 0) * space;
		int left = (getWidth() - rowWidth) / 2;
		int top = (getHeight() - dotHeight) / 2;
		for (int i = 0; i < totalPage; i++) {
			Drawable dot = i == currentPage ? selected : unselected;
			dot.setBounds(left, top, left + dotWidth, top + dotHeight);
			dot.draw(canvas);
			left += dotWidth + space;
		}
	}
}
