package com.tormerix.zxing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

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

/**
 * The zxing scan screen: decodes what the camera sees and sends the "BarcodeResultAction" broadcast
 * with "code" and "resultCode" (0 decoded, 1 timeout with code ""), after at most
 * GlobalTransData.ScanTimeout seconds; a "finishBarcodeAction" broadcast closes it with no result.
 * Started with the extra "ifContinue" true, it stays open after a decoded code and reports the next.
 */
public class MipcaActivityCapture extends BaseActivity {

	private CameraManager mCameraManager;
	private BeepManager beepManager;
	private View rl_crop;
	private boolean continuous;

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.si(MipcaActivityCapture.class, "Receive the broadcast finishBarcodeAction");
			close();
		}
	};

	private MyPreviewCallBack mPreviewCb = new MyPreviewCallBack() {
		public View getCropView() {
			return rl_crop;
		}

		public CameraManager getCameraManager() {
			return mCameraManager;
		}

		public void onDecodeResult(String result) {
			beepManager.playBeepSoundAndVibrate();
			sendResult(result, ScanResultCode.code_success);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout", "activity_zbar"));
		setTimeoutSec(GlobalTransData.getInstance().ScanTimeout);
		continuous = getIntent().getBooleanExtra("ifContinue", false);
		registerReceiver(finishReceiver, new IntentFilter("finishBarcodeAction"));
		beepManager = new BeepManager(this);
		rl_crop = findViewById(MResource.getIdByName(getApplication(), "id", "capture_crop_view"));

		mCameraManager = new CameraManager(this);
		try {
			mCameraManager.openDriver();
		} catch (IOException e) {
			// Without a camera the scan ends at once, as at its timeout.
			LogUtil.si(getClass(), "openDriver failed: " + e.getMessage());
			handlerTimeoutMsg();
			return;
		}
		FrameLayout preview = (FrameLayout) findViewById(MResource.getIdByName(getApplication(), "id", "capture_preview"));
		preview.addView(new CameraPreview(this, mCameraManager.getCamera(), mPreviewCb, null));
	}

	@Override
	protected void handlerTimeoutMsg() {
		sendResult("", ScanResultCode.code_timeout);
	}

	/**
	 * Sends a result and closes, except after a decoded code in continuous mode; a screen already
	 * closing sends nothing more.
	 */
	private void sendResult(String code, int resultCode) {
		if (isFinishing())
			return;
		LogUtil.si(getClass(), "Send the broadcast BarcodeResultAction, resultCode " + resultCode);
		Intent intent = new Intent("BarcodeResultAction");
		intent.setPackage(getPackageName());
		intent.putExtra("code", code);
		intent.putExtra("resultCode", resultCode);
		sendBroadcast(intent);
		if (resultCode != ScanResultCode.code_success || !continuous)
			close();
	}

	private void close() {
		mCameraManager.closeDriver();
		finish();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		super.onDestroy();
		mCameraManager.closeDriver();
		beepManager.close();
	}
}
