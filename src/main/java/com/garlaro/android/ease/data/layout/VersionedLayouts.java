/*
 * Versioned layout set that Jackson fills and writes through its getters and setters; unknown
 * properties are ignored, and the version stays 0 when the property is absent.
 */
package com.garlaro.android.ease.data.layout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionedLayouts {

	private int mVersionNumber;

	private LayoutsMap mLayoutsMap;

	public int getVersionNumber() {
		return mVersionNumber;
	}

	public LayoutsMap getLayoutsMap() {
		return mLayoutsMap;
	}

	public void setVersionNumber(int versionNumber) {
		mVersionNumber = versionNumber;

	}

	public void setLayoutsMap(LayoutsMap layoutsMap) {
		mLayoutsMap = layoutsMap;
	}

}
