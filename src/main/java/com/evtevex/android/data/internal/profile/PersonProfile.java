/*
 * Adds a person's name to an address profile. It marks the server form as private, and that flag
 * makes ProfilesManager rebuild the entry as PersonProfile.
 */
package com.evtevex.android.data.internal.profile;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "className", use = JsonTypeInfo.Id.MINIMAL_CLASS)
public class PersonProfile extends AddressProfile {

	private String mPersonName;

	public String getPersonName() {
		return mPersonName;
	}

	public void setPersonName(String mPersonName) {
		this.mPersonName = mPersonName;
	}

	/**
	 * For example, name "Ann", address "Main 1", postal code "00-001" and city "Town" give
	 * "Ann\nMain 1\n00-001 Town". The newline after the name or address is left out when that
	 * field is empty.
	 */
	@Override
	public String toString() {
		return mPersonName
				+ ((TextUtils.isEmpty(mPersonName)) ? "" : "\n")
				+ mAddress
				+ (TextUtils.isEmpty(mAddress) ? "" : "\n")
				+ mPostalCode + " "
				+ mCity;
	}

	@Override
	public UserAddressProfile toUserAddressProfile() {
		UserAddressProfile profile = super.toUserAddressProfile();

		// isPrivate true is the only marker the manager uses to choose PersonProfile over
		// CompanyProfile.
		profile.isPrivate = true;
		profile.nameAndSurname = mPersonName;

		return profile;
	}
}
