/*
 * Adds company name, NIP and REGON to an address profile, for both display and the server form.
 * Because isPrivate stays false, ProfilesManager rebuilds such entries as CompanyProfile when it
 * reads them back.
 */
package com.evtevex.android.data.internal.profile;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "className", use = JsonTypeInfo.Id.MINIMAL_CLASS)
public class CompanyProfile extends AddressProfile {

	private String mCompanyName;

	private String mNIP;

	private String mREGON;

	public String getCompanyName() {
		return mCompanyName;
	}

	public String getNIP() {
		return mNIP;
	}

	public String getREGON() {
		return mREGON;
	}

	public void setCompanyName(String mCompanyName) {
		this.mCompanyName = mCompanyName;
	}

	public void setNIP(String nip) {
		this.mNIP = nip;
	}

	public void setREGON(String mREGON) {
		this.mREGON = mREGON;
	}

	/**
	 * Each labelled line and newline appears only when its field is non-empty. For example, name
	 * "Shop", NIP "123", REGON empty, address "Main 1", postal code "00-001" and city "Town" give
	 * "Shop\nNIP: 123\nMain 1\n00-001 Town". The last line always ends as postal code, a space,
	 * then city.
	 */
	@Override
	public String toString() {
		return mCompanyName
				+ ((TextUtils.isEmpty(mCompanyName)) ? "" : "\n")
				+ ((TextUtils.isEmpty(mNIP)) ? "" : "NIP: ")
				+ mNIP
				+ (TextUtils.isEmpty(mNIP) ? "" : "\n")
				+ (TextUtils.isEmpty(mREGON) ? "" : "REGON: ")
				+ mREGON
				+ (TextUtils.isEmpty(mREGON) ? "" : "\n")
				+ mAddress
				+ ((TextUtils.isEmpty(mAddress)) ? "" : "\n")
				+ mPostalCode + " "
				+ mCity;
	}

	@Override
	public UserAddressProfile toUserAddressProfile() {
		// The superclass fills address, city, postal code and profile name and clears everything
		// else.
		UserAddressProfile profile = super.toUserAddressProfile();

		// Set again so this profile still reads as a company even if the superclass changes.
		profile.isPrivate = false;
		profile.companyName = mCompanyName;
		profile.nip = mNIP;
		profile.regon = mREGON;
		return profile;
	}

}
