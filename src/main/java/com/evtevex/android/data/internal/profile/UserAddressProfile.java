/*
 * Carries an address profile in the form the server sends and receives. isPrivate decides whether
 * ProfilesManager rebuilds the entry as a person or a company profile.
 */
package com.evtevex.android.data.internal.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserAddressProfile {

	public String address;

	public String city;

	public String nameAndSurname;

	public String companyName;

	public String postalCode;

	public String profileName;

	/**
	 * true means person (name and surname); false means company (name, NIP, REGON).
	 */
	public boolean isPrivate;

	public boolean isDefaultProfile;

	public String nip;
	
	public String regon;

	public String evteVexId;
}
