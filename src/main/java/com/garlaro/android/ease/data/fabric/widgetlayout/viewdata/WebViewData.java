package com.garlaro.android.ease.data.fabric.widgetlayout.viewdata;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.widget.view.WebViewWidget;

import java.util.Map;

/**
 * Applies only to WebViewWidget views: loads the url, with the extra request headers when any are
 * given.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".WebViewData")
public class WebViewData extends WidgetViewData
{
	private String mUrl;

	private Map<String, String> mHeaders;

	public String getUrl()
	{
		return mUrl;
	}

	public void setUrl(String url)
	{
		this.mUrl = url;
	}

	public Map<String, String> getHeaders()
	{
		return mHeaders;
	}

	public void setHeaders(Map<String, String> headers)
	{
		this.mHeaders = headers;
	}

	@Override
	public void fillViewWithData(Context context, View view, boolean clear)
	{
		if (view instanceof WebViewWidget)
		{
			// A null url keeps the page already loaded.
			if (mUrl != null)
			{
				// Null headers use the plain loadUrl; an empty map still goes through the headers
				// overload.
				if (mHeaders != null)
					((WebViewWidget) view).loadUrl(mUrl, mHeaders);
				else
					((WebViewWidget) view).loadUrl(mUrl);
			}
		}
		// Runs for every view type, after any load, so the base data is applied to non-web views
		// too.
		super.fillViewWithData(context, view, clear);
	}

}
