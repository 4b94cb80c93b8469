/*
 * Declares resume and pause hooks and a decode call that a capture implementation provides.
 */
package com.evtevex.zxing;

public interface ZxingCaptureManager {

	void onResume();

	void onPause();
	
	void decode();
	
}
