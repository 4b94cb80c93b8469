/*
 * Roots the profile hierarchy. Its name doubles as the key in ProfilesMap, and the "className"
 * type property lets Jackson restore the right subclass. Each subclass decides its server form
 * through toUserAddressProfile.
 */
package com.evtevex.android.data.internal.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "className", use = JsonTypeInfo.Id.MINIMAL_CLASS)
public abstract class Profile {
	
	/**
	 * The map key: two profiles with the same name can't coexist in one map.
	 */
	protected String mProfileName;

	public String getProfileName() {
		return mProfileName;
	}

	public void setProfileName(String mProfileName) {
		this.mProfileName = mProfileName;
	}

	public abstract UserAddressProfile toUserAddressProfile();

}
