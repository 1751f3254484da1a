package com.tormerix.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormerix.models.BitmapPrintLine;
import com.tormerix.models.TextPrintLine;
import com.tormerix.print.DataCollecter;

/**
 * Lays receipt lines out as views, one under the other, and renders them to one bitmap at the
 * printer's width (typesetting type 2).
 */
public class PrinterLayout extends LinearLayout {

	/**
	 * Indexed by line position: 0 left, 1 centre, 2 right. Any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] GRAVITY = {Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT};

	private Typeface typeface = Typeface.DEFAULT;
	private int lineSpace = 0;
	private int bottomSpace = 0;

	public interface ViewToBitmapListener {
		void success(Bitmap bitmap);

		void failure();
	}

	public PrinterLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
		// Drawn as the background, so the bitmap is white where no line paints.
		setBackgroundColor(Color.WHITE);
	}

	/** Font of the text lines added from now on. */
	public void setFontPath(String ttfPath) {
		typeface = Typeface.createFromFile(ttfPath);
	}

	/** Space in pixels above each line added from now on (but the first). */
	public void setLineSpace(int px) {
		lineSpace = px;
	}

	/** Blank pixels below the last line. */
	public void setBottomSpace(int px) {
		bottomSpace = px;
	}

	public void addText(TextPrintLine line) {
		TextView view = new TextView(getContext());
		view.setText(line.getContent());
		view.setTextColor(Color.BLACK);
		// The size is in pixels, so screen density does not change the printed size.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, line.getSize());
		// Bold and italic combine as style flags.
		view.setTypeface(typeface, (line.isBold() ? Typeface.BOLD : 0) | (line.isItalic() ? Typeface.ITALIC : 0));
		view.setGravity(GRAVITY[line.getPosition()]);
		addLine(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void addBitmap(BitmapPrintLine line) {
		ImageView view = new ImageView(getContext());
		// Keeps the image's aspect ratio when it is scaled to fit the width.
		view.setAdjustViewBounds(true);
		view.setImageBitmap(line.getBitmap());
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = GRAVITY[line.getPosition()];
		addLine(view, params);
	}

	private void addLine(View view, LayoutParams params) {
		if (getChildCount() > 0) {
			// The first line gets no top margin.
			params.topMargin = lineSpace;
		}
		addView(view, params);
	}

	/** The lines rendered at the printer's width; throws when there is nothing to render. */
	public Bitmap viewToBitmap() {
		// Padding adds bottomSpace to the measured height.
		setPadding(0, 0, 0, bottomSpace);
		// The width is fixed at the printer's width; the height is unlimited, so it takes all the
		// lines.
		measure(MeasureSpec.makeMeasureSpec(DataCollecter.ONEPIXS, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Layout must come before draw, or the children have no size.
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		// With no lines and no bottom space the height is 0, and createBitmap throws
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return bitmap;
	}

	public void viewToBitmap(ViewToBitmapListener listener) {
		Bitmap bitmap;
		try {
			bitmap = viewToBitmap();
		} catch (RuntimeException e) {
			e.printStackTrace();
			listener.failure();
			return;
		}
		listener.success(bitmap);
	}
}
