/*
 * Reads UTM campaign fields from an intent's data URI. Only a URI whose path segment at a
 * resource-configured index is "show" is examined. Its query names are matched case-insensitively
 * against utm_source, utm_medium and utm_campaign. Returns a CampaignData whose fields stay null
 * when the URI, the path or a parameter is absent.
 */
package com.evtevex.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.evtevex.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CampaignIntentParser {

	public static final String URI_UTM_SOURCE_PATH_SEGMENT = "utm_source";
	public static final String URI_UTM_MEDIUM_PATH_SEGMENT = "utm_medium";
	public static final String URI_UTM_CAMPAIGN_PATH_SEGMENT = "utm_campaign";
	public static final String URI_SHOW_PATH_SEGMENT = "show";

	private Context context;

	public CampaignIntentParser(Context context) {
		this.context = context;
	}

	/**
	 * Pairs each distinct query name with getQueryParameter, which returns that name's first
	 * value.
	 */
	private List<Pair<String, String>> getQueryParams(Uri uri) {

		List<Pair<String, String>> queryParams = new ArrayList<>();
		for (String key : uri.getQueryParameterNames()) {
			queryParams.add(new Pair<>(key, uri.getQueryParameter(key)));
		}

		return queryParams;
	}

	public CampaignData parse(Intent intent) {
		CampaignData campaignData = new CampaignData();
		Uri redirectionUri = intent.getData();

		if (redirectionUri != null) {
			// Only the scheme is replaced; host, path and query carry over into the URI that is
			// parsed.
			Uri uri = redirectionUri.buildUpon().scheme("http").build();
			List<String> uriPathSegments = uri.getPathSegments();
			if (uriPathSegments.size() > 0 && URI_SHOW_PATH_SEGMENT.equalsIgnoreCase(uriPathSegments.get(context.getResources().getInteger(R.integer.DATA_PARSE_URI_PROCEDURE_PATH_SEGMENT_INDEX)))) {
				//Get all query params
				List<Pair<String, String>> queryParams = null;
				// getQueryParameterNames throws for a non-hierarchical URI; any exception leaves
				// queryParams null and the result empty.
				try {
					queryParams = getQueryParams(uri);
				}
				catch (Exception ignore) {
				}
				if (queryParams != null) {
					Iterator<Pair<String, String>> iterator = queryParams.iterator();
					while (iterator.hasNext()) {
						Pair<String, String> queryParam = iterator.next();
						// Matching ignores case, so "UTM_SOURCE" and "utm_source" both match as
						// distinct names, and the later one in the list wins.
						if (URI_UTM_SOURCE_PATH_SEGMENT.equalsIgnoreCase(queryParam.first)) {
							campaignData.source = queryParam.second;
							iterator.remove();
						} else if (URI_UTM_MEDIUM_PATH_SEGMENT.equalsIgnoreCase(queryParam.first)) {
							campaignData.medium = queryParam.second;
							iterator.remove();
						} else if (URI_UTM_CAMPAIGN_PATH_SEGMENT.equalsIgnoreCase(queryParam.first)) {
							campaignData.campaign = queryParam.second;
							iterator.remove();
						}
					}
				}
			}
		}
		return campaignData;
	}

	/**
	 * Plain holder; any field not found in the URI stays null.
	 */
	public static class CampaignData {
		public String source;
		public String medium;
		public String campaign;
	}
}
