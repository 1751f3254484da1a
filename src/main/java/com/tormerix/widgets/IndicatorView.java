/*
 * Draws a horizontal row of page indicators: one gray outlined circle per page plus one filled
 * white circle that slides between them. refreshIndictor takes the page count and scroll position,
 * recentres the row on the screen and redraws.
 */
package com.tormerix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class IndicatorView extends View {


	private float PIVOT_X = 30;
	private float PIVOT_Y = 30;
	private float RADIUS = 8;
	/**
	 * Spacing between circle centres, 24 while RADIUS keeps its starting value of 8.
	 */
	private float LEN = 3 * RADIUS;
	private float offSet;
	private Paint mPaint;
	private Paint mForePaint;
	private int indicatorNum;
	private Context context;

	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.GRAY);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);

		mForePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mForePaint.setColor(Color.WHITE);
		calculatePivotX(context);
	}

	// Centers the row of indicators horizontally on the screen
	private void calculatePivotX(Context context) {
		WindowManager mWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = mWM.getDefaultDisplay();
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		display.getMetrics(mDisplayMetrics);
		int WIDTH = mDisplayMetrics.widthPixels;
		// The row spans 2*RADIUS plus (n-1) gaps. For example, a 720-pixel-wide screen with 3
		// indicators gives (720 - (16 + 48)) / 2 = 328. At construction the count is still 0.
		PIVOT_X = (WIDTH - (2*RADIUS+(indicatorNum - 1) * LEN)) / 2;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < indicatorNum; i++) {
			canvas.drawCircle(PIVOT_X + i * LEN, PIVOT_Y, RADIUS, mPaint);
		}

		canvas.drawCircle(PIVOT_X + offSet, PIVOT_Y, RADIUS, mForePaint);
	}

	public void refreshIndictor(int position, float positionOffset, int count) {
		this.indicatorNum = count;
		calculatePivotX(context);
		// Position 1 scrolled halfway (0.5) gives 24 * 1.5 = 36, midway between the second and
		// third circles.
		offSet = LEN * position + LEN * positionOffset;
		invalidate();
	}
}
