/*
 * Shows a captcha image above a text field in an inflated layout, and on the first button hands
 * the typed text to a listener before dismissing, while the second button only dismisses. The
 * image and listener come from the constructor, and the listener can be replaced later through the
 * shared captcha interface. Both are plain fields and are not written to a Bundle, so an instance
 * built with the no-argument constructor shows no image until fields are set.
 */
package com.evtevex.android.widget.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.widget.dialog.BaseDialogAlpha;
import com.garlaro.android.ease.widget.view.AdjustableImageView;
import com.garlaro.android.ease.widget.view.SimpleButton;
import com.garlaro.android.ease.widget.view.TextFieldWidget;
import com.evtevex.android.R;

public class CaptchaDialogAlpha extends BaseDialogAlpha implements CaptchaDialogBase {

    /**
     * May be null, in which case the image view keeps whatever the layout gives it.
     */
    private Image mImageData;

    private CaptchaTextListener mCaptchaListener;

    public CaptchaDialogAlpha() {
    }

    public CaptchaDialogAlpha(Image imageData, CaptchaTextListener captchaListener, DialogInterface.OnDismissListener dismissListener) {
        super(dismissListener);

        mImageData = imageData;
        mCaptchaListener = captchaListener;
    }

    @Override public void setCaptchaTextListener(CaptchaTextListener captchaListener) {
        mCaptchaListener = captchaListener;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.captcha_dialog, container, false);

        final AdjustableImageView captchaImage = v.findViewById(R.id.captcha_image);
        if (mImageData != null) {
            // The false argument is passed through as given to the image's bitmap lookup.
            captchaImage.setImageBitmap(mImageData.getBitmap(getActivity(), false));
        }

        final SimpleButton okCancelButton = v.findViewById(R.id.ok_cancel_button);
        final TextFieldWidget captchaTextField = v.findViewById(R.id.captcha_field);

        // Button 1 is the confirm action; the listener is optional, so the text is read only when
        // someone is listening.
        okCancelButton.setButton1OnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (mCaptchaListener != null) {
                    mCaptchaListener.onCaptchaTextEntered(captchaTextField.getText().toString());
                }
                // Dismisses whether or not a listener was set, so confirming never leaves the
                // dialog open.
                dismiss();
            }
        });
        okCancelButton.setButton2OnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    /**
     * Receives the raw text from the captcha field, possibly empty.
     */
    public interface CaptchaTextListener {
        void onCaptchaTextEntered(String text);
    }
}
