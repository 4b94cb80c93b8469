/*
 * Forms the common base of the widget data classes by adding disabled margins, a long-click action
 * and a cipher key id to what WidgetLayout holds. It also lists the widget subclasses Jackson may
 * choose between when reading one polymorphically. Each listed subtype is matched through its own
 * @JsonTypeName, such as ".TextField" for TextField, so a subclass left out of the list cannot be
 * picked by that name. Unknown JSON properties are skipped.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = AdWhirlView.class), @JsonSubTypes.Type(value = BarcodeScannerView.class),
        @JsonSubTypes.Type(value = Button.class), @JsonSubTypes.Type(value = CheckBox.class),
        @JsonSubTypes.Type(value = ContactField.class), @JsonSubTypes.Type(value = Date.class),
        @JsonSubTypes.Type(value = EmbeddedList.class), @JsonSubTypes.Type(value = HorizontalSeparator.class),
        @JsonSubTypes.Type(value = ImageStreamFlipper.class), @JsonSubTypes.Type(value = ImageStreamView.class),
        @JsonSubTypes.Type(value = ImageView.class), @JsonSubTypes.Type(value = PopupList.class),
        @JsonSubTypes.Type(value = ProgressBar.class), @JsonSubTypes.Type(value = RadioButtonGroup.class),
        @JsonSubTypes.Type(value = SearchField.class), @JsonSubTypes.Type(value = SeekBar.class),
        @JsonSubTypes.Type(value = Text.class), @JsonSubTypes.Type(value = TextArea.class),
        @JsonSubTypes.Type(value = TextField.class), @JsonSubTypes.Type(value = Time.class),
        @JsonSubTypes.Type(value = WebView.class), @JsonSubTypes.Type(value = ProgressView.class),
        @JsonSubTypes.Type(value = Photo.class), @JsonSubTypes.Type(value = Switch.class) })
@JsonTypeName(".WidgetView")
public class WidgetView extends WidgetLayout {
	// May be null when absent. The getter hands back this same array, so a caller's changes to its
	// elements show in this object.
	private Types.Margin[] mDisabledMargins;
	// Null when the widget defines no long-click action.
	private Action mOnLongClick;
    // Stored exactly as given; this class does not interpret the id.
    private String mCipherKeyId;

	public Types.Margin[] getDisabledMargins() {
		return mDisabledMargins;
	}

	public void setDisabledMargins(Types.Margin[] mDisabledMargins) {
		this.mDisabledMargins = mDisabledMargins;
	}

	public Action getOnLongClick() {
		return mOnLongClick;
	}

	public void setOnLongClick(Action mOnLongClick) {
		this.mOnLongClick = mOnLongClick;
	}

    public String getCipherKeyId() {
        return mCipherKeyId;
    }

    public void setCipherKeyId(String mCipherKeyId) {
        this.mCipherKeyId = mCipherKeyId;
    }
}
