/*
 * WebView form widget that runs pages with JavaScript and DOM storage and accepts third-party
 * cookies from Lollipop on. It takes part in form layout through a MarginHelper. Its client
 * decides for each URL: one custom scheme goes to an external ACTION_VIEW intent; links this app
 * can handle itself, or that start with a configured prefix, open ScreenActivity; everything else
 * loads in place. The back key walks the page history and finishes the host activity once none is
 * left.
 */
package com.garlaro.android.ease.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;

import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;
import com.evtevex.android.activities.ScreenActivity;

import java.util.List;

import pl.mobiparking.R;

public class WebViewWidget extends WebView implements ViewWidget {

    private MarginHelper mMarginHelper;

    public WebViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMarginHelper = new MarginHelper(context);
        setWebViewClient(new WebViewClientImpl());
        setWebChromeClient(new GeoWebChromeClient());
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);

        // setAcceptThirdPartyCookies exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        mMarginHelper.applyMargins(this);
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        if (left >= 0) mMarginHelper.setLeftMarginValue(left);
        if (right >= 0) mMarginHelper.setRightMarginValue(right);
        if (top >= 0) mMarginHelper.setTopMarginValue(top);
        if (bottom >= 0) mMarginHelper.setBottomMarginValue(bottom);
    }

    @Override
    public void setDisableBottomMargin(boolean disable) {
        mMarginHelper.bottomDisabled(disable, this);
    }

    @Override
    public void setDisableTopMargin(boolean disable) {
        mMarginHelper.topDisabled(disable, this);
    }

    @Override
    public void setDisableLeftMargin(boolean disable) {
        mMarginHelper.leftDisabled(disable, this);
    }

    @Override
    public void setDisableRightMargin(boolean disable) {
        mMarginHelper.rightDisabled(disable, this);
    }

    @Override
    public void setManagedByAdapter(final BaseAdapter adapter, final ManagingListViewAdapter managingAdapter) {
    }

    private class WebViewClientImpl extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Uri uri = Uri.parse(url);

            // URLs with this scheme are handed to whatever app handles them.
            if ("peopay".contentEquals(uri.getScheme())) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                view.getContext().startActivity(intent);

                return true;
            }

            // Builds the same browsable VIEW intent a tapped link would fire, to find out which
            // activities can open it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(uri);

            PackageManager pm = getContext().getPackageManager();
            List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);

            // If any resolving activity belongs to this app's own package, the link opens in
            // ScreenActivity instead of the page.
            for (ResolveInfo info : infos) {

                if (info.activityInfo != null && TextUtils.equals(getContext().getPackageName(), info.activityInfo.packageName)) {

                    return openScreen(uri);
                }
            }

            String insider_deep_link_key = view.getContext().getString(R.string.INSIDER_DEEP_LINK_KEY);
            // An empty resource string turns this prefix check off.
            if (!insider_deep_link_key.isEmpty() && url.startsWith(insider_deep_link_key)) {
                return openScreen(uri);
            }

            return false;
        }

    }

    /**
     * Starts ScreenActivity with the URI as its data and always reports the URL as handled.
     */
    private boolean openScreen(Uri uri) {
        Intent intent = new Intent(getContext(), ScreenActivity.class);
        intent.setData(uri);

        getContext().startActivity(intent);

        // Only the exact query value "true" closes the host. With "?exitAction=true", the activity
        // finishes with RESULT_OK after starting the screen; a missing or different value keeps it
        // open.
        if (TextUtils.equals(uri.getQueryParameter("exitAction"), "true") &&
                getContext() instanceof Activity) {
            ((Activity) getContext()).setResult(Activity.RESULT_OK);
            ((Activity) getContext()).finish();
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed in both branches, so it never reaches default handling here.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {

            // Steps back through the page history first. When no history is left, the host
            // activity is finished.
            if(canGoBack()) {
                goBack();
            } else {
                ((Activity) getContext()).finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
