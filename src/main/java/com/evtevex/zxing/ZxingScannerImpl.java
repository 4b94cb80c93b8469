package com.evtevex.zxing;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Starts the embedded library's capture activity for a result (IntentIntegrator.REQUEST_CODE),
 * which ZxingResultHandlerImpl takes back. The boolean keeps the meaning ZxingScanner gives it:
 * the front camera.
 */
public class ZxingScannerImpl implements ZxingScanner {

	@Override
	public void startZxingScanner(final Context context, final boolean front) {
		// The context must be an Activity, since the result returns to its onActivityResult.
		final IntentIntegrator integrator = new IntentIntegrator((Activity) context);
		if (front) {
			// -1 (no front camera) adds no extra, so the back camera opens
			integrator.setCameraId(frontCameraId());
		}
		integrator.initiateScan();
	}

	private static int frontCameraId() {
		final Camera.CameraInfo info = new Camera.CameraInfo();
		// Picks the lowest-numbered front-facing camera, e.g. on a device with back camera 0 and
		// front camera 1 it returns 1.
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return id;
			}
		}
		return -1;
	}

}
