/*
 * Abstract base for phone-number form widgets, plus a spinner whose dropdown list gets a fixed
 * custom scrollbar. The base class only forwards its constructors to LinearLayout and declares
 * FormFieldWidget, so subclasses supply all field behaviour. CustomSpinner does its styling on
 * each click. It reads the framework Spinner's private mPopup field by reflection, takes that
 * popup's ListView, and hands it to ScrollbarResolver. Any failure in that path is printed and
 * swallowed, so clicking still opens the spinner normally.
 */
package com.evtevex.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatSpinner;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.drawing.ColorDrawing;
import com.garlaro.android.ease.data.fabric.widgetlayout.Scrollbar;
import com.garlaro.android.ease.data.layout.ScrollbarResolver;
import com.garlaro.android.ease.widget.FormFieldWidget;

import java.lang.reflect.Field;

public abstract class PhoneIndexWidget extends LinearLayout implements FormFieldWidget {


    public PhoneIndexWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public PhoneIndexWidget(Context context) {
        super(context);
    }

    /**
     * Spinner used by the phone widgets for the prefix field; the constructors only pass through,
     * and the added behaviour is in performClick.
     */
    public static class CustomSpinner extends AppCompatSpinner {

        public CustomSpinner(Context context) {
            super(context);
        }

        public CustomSpinner(Context context, int mode) {
            super(context, mode);
        }

        public CustomSpinner(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes,
                             Resources.Theme popupTheme) {
            super(context, attrs, defStyleAttr, defStyleRes, popupTheme);
        }

        @Override
        public boolean performClick() {
            // The base click runs first so the popup is shown and has a list view before it is
            // styled; its boolean result is returned unchanged at the end.
            boolean b = super.performClick();
            try {
                final Field popupField = Spinner.class.getDeclaredField("mPopup");
                popupField.setAccessible(true);


                // Private popup of the spinner; its list gets a custom scrollbar
                Object popup = popupField.get(this);


                // If the private popup is not a ListPopupWindow, this cast throws and the catch
                // below handles it, leaving the default scrollbar.
                final ListView dropDownListView = (((ListPopupWindow) popup).getListView());


                ColorDrawing white = new ColorDrawing();
                white.setSolidColor("#ffffff");

                ColorDrawing blue = new ColorDrawing();
                blue.setSolidColor("#358dcd");

                // Fading is disabled so the bar stays visible, with a white track and a blue
                // thumb; thumb size 30 and track size 8 are in whatever units ScrollbarResolver
                // applies.
                Scrollbar scrollbar = new Scrollbar();
                scrollbar.setFadingDisabled(true);
                scrollbar.setScrollbarTrackDrawing(white);
                scrollbar.setScrollbarThumbDrawing(blue);
                scrollbar.setThumbSize(30);
                scrollbar.setTrackSize(8);
                scrollbar.setVisibility(Types.Visibility.VISIBLE);

                ScrollbarResolver scrollbarResolver = new ScrollbarResolver(getContext());
                scrollbarResolver.resolveViewScrollbar(dropDownListView, scrollbar);


            } catch (Exception e) {
                e.printStackTrace();
            }
            return b;
        }


    }



}
