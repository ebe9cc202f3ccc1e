/*
 * Shows an image with a translucent black veil over its top part and a centred percentage label,
 * for showing load progress. setProgress stores the fraction and calls invalidate; onDraw then
 * draws the image, the veil and the label from that one shared value.
 */
package com.soltadex.volunteer.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PSImageProgress extends ImageView{

	private Paint mTextPaint;
	private Paint mRemainedPaint;
	private Paint mLoadPaint;
	private float mProgress;

	public PSImageProgress(Context context) {
		this(context,null);
	}
	public PSImageProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		// Starting at 1.0 leaves the veil empty and hides the label until setProgress is called.
		mProgress = 1.0f;
		mRemainedPaint = new Paint();
		mRemainedPaint.setColor(Color.BLACK);
		mRemainedPaint.setAlpha(150);
		
		mLoadPaint = new Paint();
		mLoadPaint.setColor(Color.BLACK);
		mLoadPaint.setAlpha(0);
		
		mTextPaint = new Paint(); 
		mTextPaint.setColor(Color.WHITE);
		// The text size is converted from 12sp, so it follows the user's font scale.
		mTextPaint.setTextSize(sp2px(getContext(), 12));
	}

	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
	}
	
	/**
	 * 设置进度，如果进度 > 1，那么进度 = 1
	 * @param progress
	 */
	public void setProgress(float progress){
		// Only values above 1 are clamped; lower values are stored as given.
		if(progress > 1){
			mProgress = 1;
		}
		else{
			mProgress = progress;
		}
		invalidate();
		
	}
	/**
	 * 如果图片加载完毕，那么View全透明，如果加载没有完毕，画图片，然后再画剩余部分与进度
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The veil's height is height times (1 - progress): for a 200px view at 0.25, it covers
		// rows 0 to 150.
		Rect remainedRect = new Rect(0, 0, getWidth(), (int)(getHeight() * (1 - mProgress)));
		canvas.drawRect(remainedRect,mRemainedPaint);
		Rect loadRect = new Rect(0, (int)(getHeight() * (1 - mProgress)), getWidth(),getHeight());
		canvas.drawRect(loadRect,mLoadPaint);
		// The label is hidden once the progress rounds down to 100, so 0.999 still shows "99%".
		if((int)(mProgress * 100) != 100){
			String text = (int)(mProgress * 100) + "%";
			float textWidth = mTextPaint.measureText(text);
			float textHeight = sp2px(getContext(),12);
			canvas.drawText(text, (int)((getWidth() - textWidth) / 2), (int)((getHeight() - textHeight) / 2), mTextPaint);
		}
		
	}
	
	private int sp2px(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		// Adding 0.5 before the cast rounds to the nearest pixel for positive values: 12sp at
		// scale 2.0 gives 24.
		return (int) (spValue * fontScale + 0.5f);
	}

}
