/*
 * Carries the configuration for a barcode-scanner widget decoded from JSON: a callback screen id
 * and an action. Both are stored and returned as given, with no checks, and unknown JSON
 * properties are skipped.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.action.Action;

@JsonTypeName(".BarcodeScanner")
@JsonIgnoreProperties(ignoreUnknown = true)
public class BarcodeScannerView extends WidgetView {

	private String mCallbackScreenId;
	private Action mSuccessAction;

	public String getCallbackScreenId() {
		return mCallbackScreenId;
	}

	public void setCallbackScreenId(String callbackScreenId) {
		this.mCallbackScreenId = callbackScreenId;
	}

	public Action getSuccessAction() {
		return mSuccessAction;
	}

	public void setSuccessAction(Action successAction) {
		this.mSuccessAction = successAction;
	}
}
