// Stand-in for the terminal's camera library (com.dtr.zbar.build), not the real thing.
package com.dtr.zbar.build;

import android.view.View;

/**
 * What a CameraPreview needs from its scan screen: the scan window, the camera and where the
 * decoded text goes.
 */
public interface MyPreviewCallBack {

	View getCropView();

	CameraManager getCameraManager();

	/** Called with the text of each code read inside the scan window, once while it stays there. */
	void onDecodeResult(String result);
}
