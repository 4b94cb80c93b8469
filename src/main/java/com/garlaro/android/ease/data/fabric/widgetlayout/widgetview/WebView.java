package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;

/**
 * Deserialized from JSON by type name; the page at the url is loaded into a WebViewWidget, with the
 * extra request headers when any are given.
 */
@JsonTypeName(".WebView")
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebView extends WidgetView {

	private String mUrl;

	/**
	 * Null or absent in the JSON means the page is requested without extra headers.
	 */
	private Map<String, String> mHeaders;

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public Map<String, String> getHeaders() {
		return mHeaders;
	}

	public void setHeaders(Map<String, String> headers) {
		this.mHeaders = headers;
	}

}
