/*
 * Draws a vertical picker that shows the adapter's current item in black between two gray lines,
 * with up to two neighbours on each side in gray, and turns vertical drags into whole-item steps.
 * Touch handling calls setCurrentItem, which clamps or wraps the index, notifies every registered
 * listener with the old and new positions, and asks for a redraw. onDraw reads currentItem and the
 * adapter again on each frame. The row height is fixed from the 18sp text size at construction, so
 * measuring, drawing and dragging all use the same step.
 */
package com.soltadex.volunteer.android.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮：显示当前项及其上下各两项，上下拖动逐项改变当前项
 */
public class WheelView extends View {
	/**
	 * Odd, so the current item sits in the middle row with VISIBLE_ITEMS / 2 = 2 rows above and
	 * below it.
	 */
	private static final int VISIBLE_ITEMS = 5;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinePaint = new Paint();
	private final int mItemHeight;
	private WheelAdapter adapter;
	private int currentItem = 0;
	private boolean isCyclic = false;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private float lastY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics()));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mLinePaint.setColor(Color.GRAY);
		// A row is twice the text size: at 18sp with a scaled density of 2 the text is 36px, a row
		// 72px and the wanted height 360px.
		mItemHeight = (int) (mTextPaint.getTextSize() * 2);
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Pulls currentItem back into range for a shorter adapter without telling listeners; an
		// empty adapter leaves it at 0.
		if (currentItem >= adapter.getItemsCount()) {
			currentItem = Math.max(0, adapter.getItemsCount() - 1);
		}
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (isCyclic) {
			// Wraps negatives too: with count 12, index -1 gives (-1 % 12 + 12) % 12 = 11.
			index = (index % count + count) % count;
		} else {
			index = Math.max(0, Math.min(count - 1, index));
		}
		// Listeners fire only on a real change, so a clamp that lands on the current item is
		// silent.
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

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for five rows of height, which resolveSize lets an exact or at-most parent spec cut
		// down.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(mItemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		float centerY = getHeight() / 2f;
		// Offset from a row's center to the text baseline; ascent is negative, so this centers the
		// glyphs on the row.
		float baseline = -(mTextPaint.ascent() + mTextPaint.descent()) / 2f;
		for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
			int index = currentItem + i;
			if (isCyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				// Without cycling, the first and last items have empty rows beyond them.
				continue;
			}
			mTextPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(adapter.getItem(index), getWidth() / 2f, centerY + i * mItemHeight + baseline, mTextPaint);
		}
		canvas.drawLine(0, centerY - mItemHeight / 2f, getWidth(), centerY - mItemHeight / 2f, mLinePaint);
		canvas.drawLine(0, centerY + mItemHeight / 2f, getWidth(), centerY + mItemHeight / 2f, mLinePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastY = event.getY();
			// Keeps a scrolling parent from taking over the drag that began here.
			getParent().requestDisallowInterceptTouchEvent(true);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Truncates toward zero: with 72px rows a 150px downward drag gives 2 steps, lastY
			// moves 144px and the 6px rest counts toward the next move; dragging down goes to
			// earlier items.
			int steps = (int) ((event.getY() - lastY) / mItemHeight);
			if (steps != 0) {
				lastY += steps * mItemHeight;
				setCurrentItem(currentItem - steps);
			}
		}
		return true;
	}
}
