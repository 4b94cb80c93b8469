/*
 * Binds a widget's settings onto an Android view. Form-field widgets hosted in the app's activity
 * receive their requested value and cipher key id, an optional long-click action is routed through
 * that activity, and visibility is applied before the parent class finishes the fill. With reset
 * true, settings this object lacks are cleared from a reused view; with reset false they are left
 * as they were. Jackson can read any listed subclass in place of this type.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.viewdata;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.widget.FormFieldWidget;

@JsonTypeName(".WidgetViewData")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({
		@JsonSubTypes.Type(value = ButtonViewData.class),
		@JsonSubTypes.Type(value = CheckBoxViewData.class),
		@JsonSubTypes.Type(value = DateViewData.class),
		@JsonSubTypes.Type(value = EmbeddedListViewData.class),
		@JsonSubTypes.Type(value = ImageViewData.class),
		@JsonSubTypes.Type(value = PopupListViewData.class),
		@JsonSubTypes.Type(value = ProgressBarViewData.class),
		@JsonSubTypes.Type(value = RadioButtonGroupViewData.class),
		@JsonSubTypes.Type(value = SeekBarViewData.class),
		@JsonSubTypes.Type(value = ShrinkableGroupViewData.class),
		@JsonSubTypes.Type(value = TextAreaViewData.class),
		@JsonSubTypes.Type(value = TextFieldViewData.class),
		@JsonSubTypes.Type(value = TextViewData.class),
		@JsonSubTypes.Type(value = TimeViewData.class),
		@JsonSubTypes.Type(value = WebViewData.class),
})
public class WidgetViewData extends WidgetLayoutData {

	private Action mOnLongClick;

	private String mCipherKeyId;

	@Override
	public void fillViewWithData(final Context context, View view, boolean reset) {

		// Set value (or reset to default/empty)
		if (context instanceof EASEActivity && view instanceof FormFieldWidget) {
			// The view's tag must be a String key, or the cast throws. A null value leaves the
			// widget's current value in place, even on reset.
			String formFieldValue = ((EASEActivity) context).getRequestedViewValue((String) view.getTag());
			if (formFieldValue != null)
				((FormFieldWidget) view).setValue(formFieldValue);

			if (mCipherKeyId != null)
				((FormFieldWidget) view).setCipherKeyId(mCipherKeyId);
			else if (reset)
				((FormFieldWidget) view).setCipherKeyId(null);
		}

		if (context instanceof EASEActivity && view != null) {
			if (mOnLongClick != null) {
				// The listener reads mOnLongClick when the click happens, not when it is attached.
				// Returning true consumes the event.
				view.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						((EASEActivity) context).executeAction(mOnLongClick);

						return true;
					}

				});
			} else if (reset) {
				// Clearing the listener alone does not undo the long-clickability set when it was
				// attached, so the flag is turned off explicitly.
				view.setOnLongClickListener(null);
				view.setLongClickable(false);
			}
		}

		if (view != null) {
			// Only HIDDEN and VISIBLE change the view. HIDDEN maps to GONE, so the view takes no
			// layout space, and any other value keeps the current visibility.
			if (mVisibility == Types.Visibility.HIDDEN) {
				view.setVisibility(View.GONE);
			} else if (mVisibility == Types.Visibility.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
		}

		super.fillViewWithData(context, view, reset);
	}

	/**
	 * @return the onLongClick
	 */
	public Action getOnLongClick() {
		return mOnLongClick;
	}

	/**
	 * @param onClick
	 *            the onLongClick to set
	 */
	public void setOnLongClick(Action onClick) {
		this.mOnLongClick = onClick;
	}

	public String getCipherKeyId() {
		return mCipherKeyId;
	}

	public void setCipherKeyId(String cipherKeyId) {
		this.mCipherKeyId = cipherKeyId;
	}
}
