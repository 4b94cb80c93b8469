/*
 * Builds the captcha prompt as a MaterialDialog with a custom layout. getInstance encodes the
 * image into bytes with the mapper from getSmileMapper and stores them as a fragment argument;
 * onCreate decodes them back into a field. onCreateDialog builds the dialog, and onCreateView,
 * which the framework calls after it, fills the image widget inside that dialog's custom view. The
 * positive button reads the captcha field and passes its text to the listener, which is held only
 * in a field set through setCaptchaTextListener.
 */
package com.evtevex.android.widget.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.widget.dialog.BaseDialogBeta;
import com.garlaro.android.ease.widget.view.ImageWidget;
import com.evtevex.android.R;

import java.io.IOException;

public class CaptchaDialogBeta extends BaseDialogBeta implements CaptchaDialogBase {

    private Image mImageData;
    private CaptchaDialogAlpha.CaptchaTextListener mCaptchaListener;

    /**
     * Passing the image through arguments rather than a field lets the fragment rebuild it from
     * the Bundle that the framework keeps with the fragment.
     */
    public static CaptchaDialogBeta getInstance(Image imageData) {
        CaptchaDialogBeta dialog = new CaptchaDialogBeta();

        Bundle args = new Bundle();
        try {
            byte[] imageBytes = JsonMapperProvider.getSmileMapper().writeValueAsBytes(imageData);
            // On an IOException the Bundle is still attached, just without the imageData key.
            args.putByteArray("imageData", imageBytes);
        } catch (IOException e) {
            // ignore
        }

        dialog.setArguments(args);
        return dialog;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Arguments are non-null when the instance comes from getInstance; the key may be
            // absent if encoding failed there.
            byte[] imageBytes = getArguments().getByteArray("imageData");
            mImageData = JsonMapperProvider.getSmileMapper().readValue(imageBytes, Image.class);
        } catch (IOException ignored) {
        }
    }

    @Override public void setCaptchaTextListener(CaptchaDialogAlpha.CaptchaTextListener listener) {
        mCaptchaListener = listener;
    }

    @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getContext())
                .title(R.string.captcha_title)
                .positiveText(android.R.string.ok)
                .negativeText(R.string.cancel_button)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // getDialog returns the dialog built in onCreateDialog; the instanceof
                        // check also covers a null dialog.
                        if (getDialog() instanceof MaterialDialog) {
                            View customView = ((MaterialDialog) getDialog()).getCustomView();

                            if (customView != null) {
                                // The id is looked up in the custom layout given to customView
                                // below, not in a separately inflated view.
                                EditText captchaField = customView.findViewById(R.id.captcha_field);

                                // Without a listener the typed text is dropped, and the dialog is
                                // closed by the library's button handling.
                                if (mCaptchaListener != null) {
                                    mCaptchaListener.onCaptchaTextEntered(captchaField.getText().toString());
                                }
                            }
                        }
                    }
                })
                .customView(R.layout.captcha_container_beta, true)
                .build();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // By this point onCreateDialog has run, so the custom view already exists and the image
        // can be set directly in it.
        if (getDialog() instanceof MaterialDialog) {
            View customView = ((MaterialDialog) getDialog()).getCustomView();

            if (customView != null) {
                ImageWidget imageWidget = customView.findViewById(R.id.captcha_image);
                if (mImageData != null) {
                    imageWidget.setImage(mImageData);
                }
            }
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
