/*
 * Holds a licence plate under a profile name and is stored only in the device file that
 * ProfilesManager writes.
 */
package com.evtevex.android.data.internal.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "className", use = JsonTypeInfo.Id.MINIMAL_CLASS)
public class VehicleProfile extends Profile {

	private String mLicencePlateNumber;

	public String getLicencePlateNumber() {
		return mLicencePlateNumber;
	}

	public void setLicencePlateNumber(String mLicencePlateNumber) {
		this.mLicencePlateNumber = mLicencePlateNumber;
	}

	/**
	 * Returns the plate alone, or null when none is set.
	 */
	@Override
	public String toString() {
		return mLicencePlateNumber;
	}
	
	/**
	 * Always null: ProfilesManager's vehicle branches never build a server form, so no caller in
	 * the manager receives this.
	 */
	@Override
	public UserAddressProfile toUserAddressProfile() {
		return null;
	}

}
