/*
 * Map of widget layouts by id that passes every operation to a private HashMap. The type-info
 * annotation makes Jackson expect a "className" property holding a minimal class name. That is why
 * LayoutCollection adds ".LayoutsMap" to server JSON before converting it. Unknown properties are
 * ignored.
 */
package com.garlaro.android.ease.data.layout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(
		use = JsonTypeInfo.Id.MINIMAL_CLASS,
		include = JsonTypeInfo.As.PROPERTY,
		property = "className")             // JSON field name ("." means translate to fully qualified class name)
public class LayoutsMap implements Map<String, WidgetLayout> {

	/**
	 * entrySet, keySet and values return HashMap views, so changes made through them change this
	 * map.
	 */
	private final Map<String, WidgetLayout> mMap = new HashMap<>();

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
	public Set<Entry<String, WidgetLayout>> entrySet() {
		return mMap.entrySet();
	}

	@Override
	public WidgetLayout get(Object key) {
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

	@Override
	public WidgetLayout put(String key, WidgetLayout value) {
		return mMap.put(key, value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends WidgetLayout> map) {
		mMap.putAll(map);
	}

	@Override
	public WidgetLayout remove(Object key) {
		return mMap.remove(key);
	}

	@Override
	public int size() {
		return mMap.size();
	}

	@Override
	public Collection<WidgetLayout> values() {
		return mMap.values();
	}

}
