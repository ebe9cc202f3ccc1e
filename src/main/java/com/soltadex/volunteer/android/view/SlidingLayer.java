/*
 * Layer that slides in from the right edge and is GONE while closed. openLayer and closeLayer flip
 * mOpened at once and notify onOpen or onClose. They then either jump to the end state or animate
 * translationX. onOpened or onClosed fires when the animation ends. Only the animator held in
 * mAnimator may finish a transition, so a cancelled or replaced animation fires nothing. A
 * rightward drag wider than the touch slop moves the layer with the finger. On release it closes
 * if dragged past a third of its width, or springs back otherwise.
 */
package com.soltadex.volunteer.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 从右侧滑入的层，关闭时隐藏
 */
public class SlidingLayer extends FrameLayout {
	private static final int DURATION = 300;
	/**
	 * Flipped at the start of a transition, not at its end, so a second open or close during the
	 * animation is ignored.
	 */
	private boolean mOpened = false;
	private boolean mSlidingEnabled = true;
	private OnInteractListener mListener;
	/**
	 * The animation in flight, or null; its end listener checks this field to tell a current
	 * animation from a stale one.
	 */
	private ObjectAnimator mAnimator;
	private float mDownX, mDownY;
	private boolean mDragging = false;

	public interface OnInteractListener {
		void onOpen();

		void onClose();

		void onOpened();

		void onClosed();
	}

	public SlidingLayer(Context context) {
		this(context, null);
	}

	public SlidingLayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Starts hidden; openLayer makes it visible.
		setVisibility(View.GONE);
	}

	public void setOnInteractListener(OnInteractListener listener) {
		mListener = listener;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public boolean isOpened() {
		return mOpened;
	}

	public void openLayer(boolean smooth) {
		if (mOpened) {
			return;
		}
		mOpened = true;
		setVisibility(View.VISIBLE);
		if (mListener != null) {
			mListener.onOpen();
		}
		if (smooth) {
			// With no animation running, the layer starts off-screen at the right; during a close
			// animation it reverses from where it is.
			if (mAnimator == null) {
				setTranslationX(slideWidth());
			}
			slideTo(0);
		} else {
			// Cancelling first keeps the old animation's end listener from firing a close after
			// this instant open.
			cancelSlide();
			setTranslationX(0);
			opened();
		}
	}

	public void closeLayer(boolean smooth) {
		if (!mOpened) {
			return;
		}
		mOpened = false;
		if (mListener != null) {
			mListener.onClose();
		}
		if (smooth) {
			slideTo(slideWidth());
		} else {
			cancelSlide();
			closed();
		}
	}

	private int slideWidth() {
		// Before layout the width is 0, so the screen width is used as the off-screen distance.
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	private void cancelSlide() {
		if (mAnimator != null) {
			ObjectAnimator a = mAnimator;
			// Cleared before cancel because cancel calls onAnimationEnd, whose identity check then
			// returns early instead of finishing the transition.
			mAnimator = null;
			a.cancel();
		}
	}

	private void slideTo(float x) {
		cancelSlide();
		final ObjectAnimator a = ObjectAnimator.ofFloat(this, "translationX", getTranslationX(), x);
		a.setDuration(DURATION);
		a.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (mAnimator != a) {
					return;
				}
				mAnimator = null;
				// Reads mOpened at the end, so the callback always matches the most recent open or
				// close.
				if (mOpened) {
					opened();
				} else {
					closed();
				}
			}
		});
		mAnimator = a;
		a.start();
	}

	private void opened() {
		if (mListener != null) {
			mListener.onOpened();
		}
	}

	private void closed() {
		setVisibility(View.GONE);
		// Resets the offset after hiding, so the next instant open starts at 0 and the next smooth
		// one sets its own start.
		setTranslationX(0);
		if (mListener != null) {
			mListener.onClosed();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getRawX();
			mDownY = ev.getRawY();
			mDragging = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && mSlidingEnabled && mAnimator == null) {
			float dx = ev.getRawX() - mDownX;
			// Starts a drag only for a rightward move past the touch slop that is larger than the
			// vertical movement.
			if (dx > ViewConfiguration.get(getContext()).getScaledTouchSlop()
					&& dx > Math.abs(ev.getRawY() - mDownY)) {
				mDragging = true;
			}
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE && mDragging) {
			// Follows the finger but clamps at 0, so the layer cannot be pulled left of its open
			// position.
			setTranslationX(Math.max(0, ev.getRawX() - mDownX));
		} else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// Runs the intercept logic for DOWN and MOVE events that reach this view directly, so
			// a drag can also start on areas the children do not handle.
			onInterceptTouchEvent(ev);
		} else if (mDragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			mDragging = false;
			// The threshold is a third of the width in integer pixels; for a 900 px layer,
			// dragging past 300 closes it.
			if (getTranslationX() > getWidth() / 3) {
				closeLayer(true);
			} else {
				// mOpened is still true here, so the end of this animation fires onOpened again.
				slideTo(0);
			}
		}
		// Consumes every event so the gesture keeps coming to this view.
		return true;
	}
}
