/*
 * Specializes MoneyAmount by supplying the two base constants it asks for through getGroszBase and
 * getZlotyBase; every constructor passes its arguments to the superclass unchanged.
 */
package com.evtevex.android.data.internal;

import com.garlaro.android.ease.data.internal.MoneyAmount;

public class EvteVexMoneyAmount extends MoneyAmount {

	private static final long GROSZ_BASE = 100;
	
	private static final long ZLOTY_BASE = 10000;
	
	public EvteVexMoneyAmount(String zlotyString, String groszString) {
		super(zlotyString, groszString);
	}

	public EvteVexMoneyAmount(long groszes) {
		super(groszes);
	}

	public EvteVexMoneyAmount(long zlotys, long groszes) {
		super(zlotys, groszes);
	}
	
	@Override
	protected long getGroszBase() {
		return GROSZ_BASE;
	}

	@Override
	protected long getZlotyBase() {
		return ZLOTY_BASE;
	}

}
