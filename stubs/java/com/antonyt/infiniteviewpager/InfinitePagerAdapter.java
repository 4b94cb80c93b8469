// Small stand-in for the InfiniteViewPager library (com.antonyt.infiniteviewpager), written from
// the app's callers; only what they use is here.
package com.antonyt.infiniteviewpager;

import android.os.Parcelable;
import android.view.ViewGroup;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Wraps an adapter so its pages repeat: the virtual count is many rounds of the real count and
 * every virtual position is handed to the wrapped adapter modulo the real count.
 */
public class InfinitePagerAdapter extends PagerAdapter {

    /**
     * Rounds of the real pages; enough to swipe far either way from the middle, while keeping page
     * offsets small enough for the pager's float arithmetic.
     */
    static final int ROUNDS = 1000;

    private final PagerAdapter mAdapter;

    public InfinitePagerAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
    }

    public int getRealCount() {
        return mAdapter.getCount();
    }

    @Override
    public int getCount() {
        // The count is the real count times 1000, not the library's Integer.MAX_VALUE. Zero real
        // pages give zero.
        return getRealCount() > 0 ? getRealCount() * ROUNDS : 0;
    }

    private int toReal(int position) {
        return position % getRealCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return mAdapter.instantiateItem(container, toReal(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mAdapter.destroyItem(container, toReal(position), object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mAdapter.setPrimaryItem(container, toReal(position), object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        mAdapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        mAdapter.finishUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return mAdapter.isViewFromObject(view, object);
    }

    @Override
    public int getItemPosition(Object object) {
        return mAdapter.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mAdapter.getPageTitle(toReal(position));
    }

    @Override
    public float getPageWidth(int position) {
        return mAdapter.getPageWidth(toReal(position));
    }

    @Override
    public Parcelable saveState() {
        return mAdapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        mAdapter.restoreState(state, loader);
    }
}
