/*
 * Holds the address fields shared by person and company profiles and turns them into the server's
 * UserAddressProfile form. toUserAddressProfile fills the shared fields and clears the rest, so
 * subclasses call it first and then set only their own fields.
 */
package com.evtevex.android.data.internal.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "className", use = JsonTypeInfo.Id.MINIMAL_CLASS)
public class AddressProfile extends Profile {
	
	protected String mAddress;

	protected String mCity;

	protected String mPostalCode;

	public String getAddress() {
		return mAddress;
	}

	public String getCity() {
		return mCity;
	}

	public String getPostalCode() {
		return mPostalCode;
	}

	public void setAddress(String mAddress) {
		this.mAddress = mAddress;
	}

	public void setCity(String mCity) {
		this.mCity = mCity;
	}

	public void setPostalCode(String mPostalCode) {
		this.mPostalCode = mPostalCode;
	}

	@Override
	public UserAddressProfile toUserAddressProfile() {
		// A new object on each call, so callers can change it without touching this profile.
		UserAddressProfile profile = new UserAddressProfile();

		profile.address = mAddress;
		profile.city = mCity;

		// Company and person fields start as null and flags as false; CompanyProfile and
		// PersonProfile overwrite the ones they own.
		profile.companyName = null;
		profile.isDefaultProfile = false;
		profile.isPrivate = false;
		profile.nameAndSurname = null;
		profile.nip = null;
		profile.postalCode = mPostalCode;
		profile.profileName = this.mProfileName;
		profile.regon = null;
		profile.evteVexId = null;

		return profile;
	}

}
