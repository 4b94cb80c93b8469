/*
 * Gives Jackson a concrete, type-annotated Map of profile names to profiles by delegating every
 * Map method to a private HashMap. The "className" type property on this class and on Profile lets
 * the Smile vehicle file be read back into the right Profile subclasses.
 */
package com.evtevex.android.data.internal.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "className", use = JsonTypeInfo.Id.MINIMAL_CLASS)
public class ProfilesMap implements Map<String, Profile> {

	/**
	 * Final and created in the constructor, so it is never null.
	 */
	private final Map<String, Profile> mMap;

	public ProfilesMap() {
		mMap = new HashMap<String, Profile>();
	}

	@Override
	public void clear() {
		mMap.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return mMap.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return mMap.containsValue(value);
	}

	@Override
	public Set<java.util.Map.Entry<String, Profile>> entrySet() {
		return mMap.entrySet();
	}

	@Override
	public Profile get(Object key) {
		return mMap.get(key);
	}

	@Override
	public boolean isEmpty() {
		return mMap.isEmpty();
	}

	@Override
	public Set<String> keySet() {
		return mMap.keySet();
	}

	/**
	 * Returns the profile that had this name before, or null. A null key is accepted because the
	 * backing map is a HashMap.
	 */
	@Override
	public Profile put(String key, Profile profile) {
		return mMap.put(key, profile);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Profile> map) {
		mMap.putAll(map);
	}

	@Override
	public Profile remove(Object key) {
		return mMap.remove(key);
	}

	@Override
	public int size() {
		return mMap.size();
	}

	@Override
	public Collection<Profile> values() {
		return mMap.values();
	}

}
