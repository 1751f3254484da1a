// Stand-in for the terminal's camera library (com.dtr.zbar.build), not the real thing.
package com.dtr.zbar.build;

import android.content.Context;
import android.hardware.Camera;

import java.io.IOException;

/**
 * Opens and closes the camera the scan screens preview.
 */
@SuppressWarnings("deprecation")
public class CameraManager {

	private Camera camera;

	public CameraManager(Context context) {
	}

	public void openDriver() throws IOException {
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			throw new IOException("camera open failed", e);
		}
		if (camera == null)
			throw new IOException("no camera");
	}

	/**
	 * @return the opened camera, null before openDriver, after a failed open and after closeDriver
	 */
	public Camera getCamera() {
		return camera;
	}

	public void closeDriver() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
