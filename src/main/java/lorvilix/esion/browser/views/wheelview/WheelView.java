package lorvilix.esion.browser.views.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * Wheel view: the current item is drawn in the middle with the label, the items around it above
 * and below. A vertical drag turns the wheel one item for each item height dragged; when cyclic
 * the wheel wraps from the last item to the first and back.
 */
public class WheelView extends View {

	/** Visible items count */
	private static final int VISIBLE_ITEMS = 5;
	private static final int ITEMS_COLOR = 0xFF888888;
	private static final int VALUE_COLOR = 0xFF000000;
	private static final int VALUE_BG_COLOR = 0x302F7FCF;

	/** Text size, set by the dialogs */
	public int TEXT_SIZE = 24;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private boolean isCyclic = false;
	private String label;
	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint valueBgPaint = new Paint();
	private float lastTouchY;
	/** The part of a drag not yet a whole item */
	private float scrollingOffset;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		valueBgPaint.setColor(VALUE_BG_COLOR);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Fewer items (30 days after 31): the current item falls back to the last one
		if (currentItem >= adapter.getItemsCount()) {
			setCurrentItem(adapter.getItemsCount() - 1);
		}
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * An index outside the items wraps when cyclic and is ignored otherwise. A change notifies the
	 * changing listeners with the old and new index.
	 */
	public void setCurrentItem(int index) {
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			index = (index % count + count) % count;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int getItemHeight() {
		return TEXT_SIZE * 2;
	}

	private float getLabelWidth() {
		return label == null ? 0 : textPaint.measureText(label) + TEXT_SIZE / 4;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		textPaint.setTextSize(TEXT_SIZE);
		int length = adapter == null ? 2 : adapter.getMaximumLength();
		int width = (int) (textPaint.measureText("0") * length + getLabelWidth()) + TEXT_SIZE;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(getItemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null) {
			return;
		}
		int count = adapter.getItemsCount();
		int itemHeight = getItemHeight();
		float centerY = getHeight() / 2f;
		textPaint.setTextSize(TEXT_SIZE);
		// The value and its label are centred together
		float labelWidth = getLabelWidth();
		float textX = (getWidth() - labelWidth) / 2f;
		float baseline = -(textPaint.ascent() + textPaint.descent()) / 2f;
		// The current item's band
		canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, valueBgPaint);
		textPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = currentItem + i;
			if (isCyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			textPaint.setColor(i == 0 ? VALUE_COLOR : ITEMS_COLOR);
			canvas.drawText(adapter.getItem(index), textX, centerY + i * itemHeight + scrollingOffset + baseline, textPaint);
		}
		if (label != null) {
			textPaint.setColor(VALUE_COLOR);
			textPaint.setTextAlign(Paint.Align.LEFT);
			float valueWidth = textPaint.measureText(adapter.getItem(currentItem));
			canvas.drawText(label, textX + valueWidth / 2f + TEXT_SIZE / 4, centerY + baseline, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging down brings the items above to the middle
			scrollingOffset += event.getY() - lastTouchY;
			lastTouchY = event.getY();
			int steps = (int) (scrollingOffset / getItemHeight());
			if (steps != 0) {
				scrollingOffset -= steps * getItemHeight();
				turn(-steps);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release the wheel stops at the nearest item
			if (Math.abs(scrollingOffset) > getItemHeight() / 2) {
				turn(scrollingOffset > 0 ? -1 : 1);
			}
			scrollingOffset = 0;
			invalidate();
			break;
		}
		return true;
	}

	private void turn(int items) {
		int index = currentItem + items;
		if (!isCyclic && (index < 0 || index >= adapter.getItemsCount())) {
			// Not cyclic: stops at the first or the last item
			index = index < 0 ? 0 : adapter.getItemsCount() - 1;
			scrollingOffset = 0;
		}
		setCurrentItem(index);
	}
}
