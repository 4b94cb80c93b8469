package com.evtevex.android.data.layout;

import com.garlaro.android.ease.activities.EASEActivity;

/**
 * Subclass that adds nothing; every widget resolves as in EvteVexLayoutResolver.
 */
public class ShadowEvteVexLayoutResolver extends EvteVexLayoutResolver{

	public ShadowEvteVexLayoutResolver(EASEActivity context){
		super(context);
	}
}
