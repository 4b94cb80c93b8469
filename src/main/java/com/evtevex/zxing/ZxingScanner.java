/*
 * Contract for starting a scanner from a Context, with a front flag.
 */
package com.evtevex.zxing;

import android.content.Context;

public interface ZxingScanner {

	void startZxingScanner(Context context, boolean front);

}
