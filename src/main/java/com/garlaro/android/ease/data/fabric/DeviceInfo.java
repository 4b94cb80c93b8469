/*
 * Holds a description of the device and app install, filled and read through bean accessors that
 * Jackson binds to JSON, with unknown keys skipped on reading. Most properties keep Jackson's
 * default names, and the @JsonProperty getters fix the JSON name for the flags and the all-caps
 * codes. A nested GeoPosition carries the location. Any value never set stays null, or 0 and false
 * for primitives, and is written that way.
 */
package com.garlaro.android.ease.data.fabric;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceInfo {

	private String mPlatform;

	private String mVersion;

	private String mGeneration;

	private String mDeviceId;

	/**
	 * Stays 0 when the width was never set; the same holds for the height below.
	 */
	private int    mDisplayWidth;

	private int    mDisplayHeight;

	private String mOsVersion;

	private String mDeviceModel;

	private String mBranding;

	/**
	 * Both flags default to false when the JSON has no value for them.
	 */
	private boolean mIsRooted, mIsScreenLock;

	/**
	 * The getters for these two pin their JSON names, because Jackson's default naming would
	 * lowercase the leading run of capitals.
	 */
	private String mRILSerialNumber, mCSCSalesCode;

	/**
	 * Nested object, bound by Jackson through its own accessors; stays null when no position is
	 * given.
	 */
	private GeoPosition mPosition;

	private String mNetworkOperatorName;

	private String mLanguage;

	private String mAppStoreSource;

	public String getPlatform() {
		return mPlatform;
	}

	public String getVersion() {
		return mVersion;
	}

	public String getGeneration() {
		return mGeneration;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public int getDisplayWidth() {
		return mDisplayWidth;
	}

	public int getDisplayHeight() {
		return mDisplayHeight;
	}

	public String getOsVersion() {
		return mOsVersion;
	}

	public String getDeviceModel() {
		return mDeviceModel;
	}

	public String getBranding() {
		return mBranding;
	}

	/**
	 * Without the annotation Jackson would name this boolean getter "rooted"; the annotation keeps
	 * the "is" prefix so it matches the setter's setIsRooted name.
	 */
	@JsonProperty("isRooted")
	public boolean isRooted() {
		return mIsRooted;
	}

	/**
	 * The annotation decides the JSON name here; without it the odd getter name would yield
	 * "mIsScreenLock".
	 */
	@JsonProperty("screenLock")
	public boolean ismIsScreenLock() {
		return mIsScreenLock;
	}

	/**
	 * Keeps the exact "RILSerialNumber" key instead of Jackson's lowercased default for a name
	 * that starts with capitals.
	 */
	@JsonProperty("RILSerialNumber")
	public String getRILSerialNumber() {
		return mRILSerialNumber;
	}

	@JsonProperty("CSCSalesCode")
	public String getCSCSalesCode() {
		return mCSCSalesCode;
	}

	public void setPlatform(String platform) {
		this.mPlatform = platform;
	}

	public void setBranding(String branding) {
		this.mBranding = branding;
	}

	public void setVersion(String version) {
		this.mVersion = version;
	}

	public void setGeneration(String generation) {
		this.mGeneration = generation;
	}

	public void setDeviceId(String deviceId) {
		this.mDeviceId = deviceId;
	}

	public void setDisplayWidth(int displayWidth) {
		this.mDisplayWidth = displayWidth;
	}

	public void setDisplayHeight(int displayHeight) {
		this.mDisplayHeight = displayHeight;
	}

	public void setOsVersion(String osVersion) {
		this.mOsVersion = osVersion;
	}

	public void setDeviceModel(String deviceModel) {
		this.mDeviceModel = deviceModel;
	}

	public void setIsRooted(boolean isRooted) {
		this.mIsRooted = isRooted;
	}

	public void setIsScreenLock(boolean isScreenLock) {
		this.mIsScreenLock = isScreenLock;
	}

	public void setCSCSalesCode(String cSCSalesCode) {
		this.mCSCSalesCode = cSCSalesCode;
	}

	public void setRILSerialNumber(String rILSerialNumber) {
		this.mRILSerialNumber = rILSerialNumber;
	}

	public GeoPosition getPosition() {
		return mPosition;
	}

	public void setPosition(GeoPosition position) {
		this.mPosition = position;
	}

	public String getNetworkOperatorName() {
		return mNetworkOperatorName;
	}

	public void setNetworkOperatorName(String networkOperatorName) {
		this.mNetworkOperatorName = networkOperatorName;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setLanguage(String language) {
		this.mLanguage = language;
	}

	/**
	 * The explicit name is the same one Jackson would derive from the getter anyway.
	 */
	@JsonProperty("appStoreSource")
	public String getAppStoreSource() {
		return mAppStoreSource;
	}

	public void setAppStoreSource(String appStoreSource) {
		this.mAppStoreSource = appStoreSource;
	}

}
