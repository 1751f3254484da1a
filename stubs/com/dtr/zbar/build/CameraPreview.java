// Stand-in for the terminal's camera library (com.dtr.zbar.build), not the real thing.
package com.dtr.zbar.build;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

/**
 * Camera preview that reads codes inside the scan window.
 * <p>
 * What the camera sees is the image file named by the system property pos.scan (unset or unreadable:
 * nothing). Each frame is shown whole and centred on this view; the part under the crop view is
 * decoded with zxing. Frames are taken on the main looper every FRAME_MS while the view is attached
 * and the camera is open; onDecodeResult gets each code as it comes into view, once while it stays.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends View {

	private static final long FRAME_MS = 100;

	private final Camera camera;
	private final MyPreviewCallBack callBack;
	private final Camera.AutoFocusCallback autoFocusCallback;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String lastText;

	private final Runnable frame = new Runnable() {
		public void run() {
			if (callBack.getCameraManager().getCamera() == null)
				return;
			String text = decodeFrame();
			if (text != null && !text.equals(lastText))
				callBack.onDecodeResult(text);
			lastText = text;
			handler.postDelayed(this, FRAME_MS);
		}
	};

	public CameraPreview(Context context, Camera camera, MyPreviewCallBack callBack,
			Camera.AutoFocusCallback autoFocusCallback) {
		super(context);
		this.camera = camera;
		this.callBack = callBack;
		this.autoFocusCallback = autoFocusCallback;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Without a camera (a failed open) nothing is seen.
		if (camera == null)
			return;
		camera.startPreview();
		camera.autoFocus(autoFocusCallback);
		handler.post(frame);
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(frame);
		super.onDetachedFromWindow();
	}

	private String decodeFrame() {
		String path = System.getProperty("pos.scan");
		Bitmap image = path == null ? null : BitmapFactory.decodeFile(path);
		// Nothing is shown before the preview has been laid out.
		if (image == null || getWidth() == 0 || getHeight() == 0)
			return null;
		float scale = Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
		int[] location = new int[2];
		getLocationOnScreen(location);
		float imageLeft = location[0] + (getWidth() - image.getWidth() * scale) / 2;
		float imageTop = location[1] + (getHeight() - image.getHeight() * scale) / 2;

		View crop = callBack.getCropView();
		crop.getLocationOnScreen(location);
		int left = Math.max(0, (int) ((location[0] - imageLeft) / scale));
		int top = Math.max(0, (int) ((location[1] - imageTop) / scale));
		int right = Math.min(image.getWidth(), (int) ((location[0] + crop.getWidth() - imageLeft) / scale));
		int bottom = Math.min(image.getHeight(), (int) ((location[1] + crop.getHeight() - imageTop) / scale));
		if (right <= left || bottom <= top)
			return null;

		int width = right - left;
		int height = bottom - top;
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, left, top, width, height);
		try {
			return new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
