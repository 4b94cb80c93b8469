// Small stand-in for the InfiniteViewPager library (com.antonyt.infiniteviewpager), written from
// the app's callers; only what they use is here.
package com.antonyt.infiniteviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that, given an InfinitePagerAdapter, starts on the first real page in the middle of
 * the repeated rounds, so it can be swiped either way.
 */
public class InfiniteViewPager extends ViewPager {

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof InfinitePagerAdapter) {
            int realCount = ((InfinitePagerAdapter) adapter).getRealCount();
            if (realCount > 0) {
                // getCurrentItem stays virtual, unlike the library's real page index.
                setCurrentItem(realCount * (InfinitePagerAdapter.ROUNDS / 2), false);
            }
        }
    }
}
