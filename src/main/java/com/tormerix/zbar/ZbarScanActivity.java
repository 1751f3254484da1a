/*
 * Runs a portrait camera scan for barcodes and reports the outcome as a "BarcodeResultAction"
 * broadcast confined to this app's package. onCreate sets the screen timeout and registers a
 * receiver for "finishBarcodeAction" so other code can close the screen, then builds the views and
 * the camera preview. A decode, the timeout and a failed camera open all go through
 * sendBroadcast(String), which sends the code and a result code and then closes. Closing
 * unregisters the receiver and finishes; onDestroy releases the camera and the beep player.
 */
package com.tormerix.zbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tormerix.base.application.BaseActivity;
import com.tormerix.define.ScanResultCode;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.MResource;
import com.tormerix.zxing.utils.BeepManager;
import com.dtr.zbar.build.CameraManager;
import com.dtr.zbar.build.CameraPreview;
import com.dtr.zbar.build.MyPreviewCallBack;

import java.io.IOException;
import java.lang.reflect.Field;

@SuppressWarnings("deprecation")
public class ZbarScanActivity extends BaseActivity {

	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;
	private RelativeLayout rl_container;
	private FrameLayout fl_preview;
	private RelativeLayout rl_crop;
	private ImageView img_scan_line;
	private CameraManager mCameraManager;
	/**
	 * Gates the autofocus loop; it is cleared on decode and on release so no further focus
	 * requests are made.
	 */
	private boolean isPreviewing = true;
	private BeepManager beepManager;
	private boolean isCodeScanned = false;

	/**
	 * Handed to CameraPreview; it supplies the crop view, the container size and the status bar
	 * height, and it receives each decoded result.
	 */
	MyPreviewCallBack mPreviewCb = new MyPreviewCallBack() {
		public View getCropView() {
			return rl_crop;
		}

		public int getScreenHeight() {
			return rl_container.getHeight();
		}

		public int getScreenWidth() {
			return rl_container.getWidth();
		}

		public CameraManager getCameraManager() {
			return mCameraManager;
		}

		public void onDecodeResult(String result) {
			// Stops the focus loop first, then beeps and reports; sendBroadcast also closes the
			// screen.
			isPreviewing = false;
			beepManager.playBeepSoundAndVibrate();
			sendBroadcast(result);
			isCodeScanned = true;
		}

		public int getStatusBarHeight() {
			return getStatusHeight();
		}
	};
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Each focus completion schedules the next attempt one second later, so focusing
			// repeats until previewing stops.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (isPreviewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};
	private finishBroadcastReceiver receiver = null;

	public class finishBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.si(this.getClass(), "进入finishBroadcastReceiver");
			LogUtil.si(this.getClass(), "Enter the finishBroadcastReceiver");
			LogUtil.si(this.getClass(), "接收广播finishBarcodeAction");
			LogUtil.si(this.getClass(), "Receive the broadcast finishBarcodeAction");
			CloseBarcode();
		}

	}

	/**
	 * 关闭扫描Activity
	 */
	private void CloseBarcode() {
		LogUtil.si(this.getClass(), "关闭扫描Activity");
		LogUtil.si(this.getClass(), "Close the scan Activity");
		unregisterReceiver(receiver);
		finish();
	}

	/**
	 * 发送字符串
	 *
	 * @param code
	 */
	private void sendBroadcast(String code) {

		LogUtil.si(this.getClass(), "发送广播BarcodeResultAction");
		LogUtil.si(this.getClass(), "Send the broadcast BarcodeResultAction");
		Intent intent = new Intent("BarcodeResultAction");
		// Restricting the intent to this package keeps the result from reaching other apps.
		intent.setPackage(getPackageName());
		intent.putExtra("code", code);
		intent.putExtra("resultCode", code.isEmpty() ? ScanResultCode.code_timeout : ScanResultCode.code_success);	// 0 decoded, 1 timeout (empty code)
		sendBroadcast(intent);
		CloseBarcode();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and view ids are looked up by name at run time through MResource rather than
		// through generated R constants.
		setContentView(MResource.getIdByName(getApplication(), "layout", "activity_zbar"));

		// 设置屏幕响应时间(单位为s)
		setTimeoutSec(GlobalTransData.getInstance().ScanTimeout);
		// 动态注册一个广播
		receiver = new finishBroadcastReceiver();
		IntentFilter filter = new IntentFilter("finishBarcodeAction");
		// Registered here and unregistered in CloseBarcode.
		registerReceiver(receiver, filter);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		beepManager = new BeepManager(this);
		initViews();
		initCamera();
	}

	private void initCamera() {
		autoFocusHandler = new Handler();
		mCameraManager = new CameraManager(this);
		// Open the camera
		try {
			mCameraManager.openDriver();
		} catch (IOException e) {
			// Without a camera the scan ends at once, as at its timeout.
			e.printStackTrace();
			handlerTimeoutMsg();
			return;
		}
		// Get the opened camera
		mCamera = mCameraManager.getCamera();

		// Create our Preview view and set it as the content of our activity.
		mPreview = new CameraPreview(this, mCamera, mPreviewCb, autoFocusCB);
		fl_preview.addView(mPreview);

		// Scan animation
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.8f);
		// The scan line moves from the top to 80% of its parent's height over 3 seconds, then
		// reverses, and repeats without end.
		animation.setDuration(3000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		img_scan_line.startAnimation(animation);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseCamera();
		beepManager.close();
	}

	private void releaseCamera() {
		// mCamera stays null when openDriver failed, so closeDriver is skipped in that case.
		if (mCamera != null) {
			isPreviewing = false;
			mCameraManager.closeDriver();
		}
	}

	private void initViews() {

		rl_container = (RelativeLayout) findViewById(
				MResource.getIdByName(getApplication(), "id", "capture_container"));
		fl_preview = (FrameLayout) findViewById(MResource.getIdByName(getApplication(), "id", "capture_preview"));
		rl_crop = (RelativeLayout) findViewById(MResource.getIdByName(getApplication(), "id", "capture_crop_view"));
		img_scan_line = (ImageView) findViewById(
				MResource.getIdByName(getApplication(), "id", "capture_scan_line"));
	}

	private int getStatusHeight() {
		int statusHeight = 0;
		try {
			// Reads the platform's internal status_bar_height dimension id by reflection; on any
			// failure the height stays 0.
			Class<?> clazz = Class.forName("com.android.internal.R$dimen");
			Object object = clazz.newInstance();
			Field field = clazz.getField("status_bar_height");
			int height = Integer.parseInt(field.get(object).toString());
			statusHeight = getResources().getDimensionPixelSize(height);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusHeight;
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity, but CloseBarcode is still needed to
		// unregister the receiver; no result broadcast is sent on this path.
		super.onBackPressed();
		CloseBarcode();
	}

	/*
	 * Handler 处理消息
	 */
	@Override
	protected void handlerTimeoutMsg() {
		super.handlerTimeoutMsg();
		// Reports an empty code and then closes the screen through sendBroadcast.
		sendBroadcast("");
	}

}
