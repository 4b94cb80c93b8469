/*
 * Carries analytics identifiers and campaign attribution strings as public fields bound directly
 * by Jackson.
 */
package com.garlaro.android.ease.data.fabric;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GAData {

	public String gaUserId;
	public String gaClientId;

	public String campaign;
	public String campaignSource;
	public String campaignMedium;

}
