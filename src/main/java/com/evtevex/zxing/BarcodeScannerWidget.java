package com.evtevex.zxing;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.action.ShowDisplayableAction;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.BarcodeScannerView;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The camera view of a .BarcodeScanner, tagged "code_scanner" so that its screen drives the
 * capture manager (DisplayableActivityAdapter). A decoded code becomes the screen's local variable
 * "code_scanner" (actions send it by naming it in cMsgData); then the callback screen opens with
 * the code as cMessage "code", and the success action runs.
 */
public class BarcodeScannerWidget extends DecoratedBarcodeView {

	private static final String TAG = "code_scanner";

	private final Capture mCapture;

	public BarcodeScannerWidget(final EASEActivity activity, final BarcodeScannerView layout) {
		super(activity);
		// The tag is how the screen finds this view. The same string is the local variable name
		// the scanned code is stored under.
		setTag(TAG);
		mCapture = new Capture(activity, this, layout);
	}

	public ZxingCaptureManager getCaptureManager() {
		return mCapture;
	}

	/**
	 * Overrides CaptureManager's result handling, so a scan stays on this screen instead of ending
	 * the hosting activity.
	 */
	private static class Capture extends CaptureManager implements ZxingCaptureManager {

		private final EASEActivity mActivity;
		private final BarcodeScannerView mLayout;

		Capture(final EASEActivity activity, final DecoratedBarcodeView view, final BarcodeScannerView layout) {
			super(activity, view);
			mActivity = activity;
			mLayout = layout;
		}

		/** Instead of the capture activity's result: the library has paused the camera till the next resume. */
		@Override
		protected void returnResult(final BarcodeResult result) {
			// Set before any action runs, so the callback screen's cMsgData and the success action
			// both see the new code.
			mActivity.setLocalVariable(TAG, result.getText());
			if (mLayout.getCallbackScreenId() != null) {
				final ShowDisplayableAction show = new ShowDisplayableAction();
				show.setDisplayableId(mLayout.getCallbackScreenId());
				// Prefixes and data pair by index: the value of local variable code_scanner
				// becomes cMessage "code".
				show.setcMsgPrefixes(new String[] { "code" });
				show.setcMsgData(new String[] { TAG });
				mActivity.executeAction(show);
			}
			// Runs after the callback screen is opened, and runs whether or not a callback screen
			// is set.
			if (mLayout.getSuccessAction() != null) {
				mActivity.executeAction(mLayout.getSuccessAction());
			}
			// scans again once the screen resumes
			decode();
		}
	}

}
