/*
 * Contract for custom views whose four margins can be set or individually disabled, and which can
 * be put under an adapter that reports whether its list is busy.
 */
package com.garlaro.android.ease.widget;

import android.widget.BaseAdapter;

public interface ViewWidget
{

    void setManagedByAdapter( BaseAdapter adapter, ManagingListViewAdapter managingListViewAdapter );

    void setDisableTopMargin( boolean disableTopMargin );

    void setDisableRightMargin( boolean disableRightMargin );

    void setDisableLeftMargin( boolean disableLeftMargin );

    void setDisableBottomMargin( boolean disableBottomMargin );

    void setMargins( int left, int top, int right, int bottom );

    interface ManagingListViewAdapter
    {
        boolean isListBusy();
    }
}
