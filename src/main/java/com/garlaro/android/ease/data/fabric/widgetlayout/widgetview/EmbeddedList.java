/*
 * Wraps an array of list layout entries decoded from JSON. The getter and setter pass the same
 * array reference through, so changes to its elements are seen by every holder.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayoutData;

@JsonTypeName(".EmbeddedList")
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmbeddedList extends WidgetView {

	private ListLayoutData[] mListData;

	/**
	 * @return the listData
	 */
	public ListLayoutData[] getListData() {
		return mListData;
	}


	/**
	 * @param listData
	 *            the listData to set
	 */
	public void setListData(ListLayoutData[] listData) {
		this.mListData = listData;
	}

}
