/*
 * Converts a Popup whose content is a FreeLayout into a simpler QuickPopup, which holds one
 * message and up to three buttons, when the layout is simple enough. The constructor walks the
 * widget tree once and sorts each leaf into buttons, texts or other widgets. It also keeps the
 * layout's per-id override data. isTranslatable checks the collected lists. translate copies the
 * popup's metadata, joins the texts into one message and puts the buttons into the positive,
 * neutral and negative slots. Each label, text and click action is looked up first in the override
 * data by id, and falls back to the widget's own value.
 */
package com.garlaro.android.ease.data;

import android.text.TextUtils;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.displayable.Popup;
import com.garlaro.android.ease.data.fabric.displayable.QuickPopup;
import com.garlaro.android.ease.data.fabric.layout.FreeLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.HorizontalWidgetGroup;
import com.garlaro.android.ease.data.fabric.widgetlayout.VerticalWidgetGroup;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.viewdata.ButtonViewData;
import com.garlaro.android.ease.data.fabric.widgetlayout.viewdata.TextViewData;
import com.garlaro.android.ease.data.fabric.widgetlayout.viewdata.WidgetLayoutData;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.Button;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QuickPopupCompat {

    /**
     * Leaf widgets in tree order, filled once by the constructor's walk and read by isTranslatable
     * and translate.
     */
    private List<Button> mButtons = new ArrayList<>();
    private List<Text> mTexts = new ArrayList<>();
    private List<WidgetLayout> mOtherViews = new ArrayList<>();

    private Popup mPopup;
    /**
     * Overrides matched to widgets by id; stays null when the popup content is not a FreeLayout.
     */
    private WidgetLayoutData[] mWidgetLayoutData;

    public QuickPopupCompat(Popup popup) {
        mPopup = popup;
        processPopup();
    }

    private void processPopup() {
        // If the content is not a FreeLayout, all three lists stay empty, so isTranslatable
        // reports true and translate returns a popup with metadata only.
        if (mPopup.getContent() instanceof FreeLayout) {
            searchViewsRecursive(((FreeLayout) mPopup.getContent()).getContent(), mButtons, mTexts, mOtherViews);
            mWidgetLayoutData = ((FreeLayout) mPopup.getContent()).getData();
        }
    }

    /**
     * Depth-first walk through vertical and horizontal groups, filing each leaf into one list; a
     * null child array is skipped, and a null layout fails every instanceof check and is dropped.
     */
    private static void searchViewsRecursive(WidgetLayout layout, List<Button> buttons, List<Text> texts, List<WidgetLayout> others) {
        if (layout instanceof VerticalWidgetGroup) {
            WidgetLayout[] content = ((VerticalWidgetGroup) layout).getContent();
            if (content != null) {
                for (WidgetLayout child : content) {
                    searchViewsRecursive(child, buttons, texts, others);
                }
            }
        } else if (layout instanceof HorizontalWidgetGroup) {
            WidgetLayout[] content = ((HorizontalWidgetGroup) layout).getContent();
            if (content != null) {
                for (WidgetLayout child : content) {
                    searchViewsRecursive(child, buttons, texts, others);
                }
            }
        } else if (layout instanceof WidgetLayout) {
            if (layout instanceof Button) {
                buttons.add((Button) layout);
            } else if (layout instanceof Text) {
                texts.add((Text) layout);
            } else {
                others.add(layout);
            }
        }
    }

    /**
     * Qualifies only when every leaf is a button or text, no text has a decoration, and there are
     * at most three buttons, one for each slot translate fills.
     */
    public boolean isTranslatable() {
        if (mOtherViews.size() == 0) {
            boolean noDecorations = true;
            for (Text text : mTexts) {
                if (text.getDecoration() != null) {
                    noDecorations = false;
                    break;
                }
            }
            return noDecorations && mButtons.size() <= 3;
        }
        return false;
    }

    /**
     * Returns null when the popup is not translatable; the message and button slots are set only
     * when texts or buttons exist.
     */
    public QuickPopup translate() {
        if (isTranslatable()) {
            QuickPopup quickPopup = new QuickPopup();
            quickPopup.setExpirationDate(mPopup.getExpirationDate());
            quickPopup.setTitle(mPopup.getTitle());
            quickPopup.setId(mPopup.getId());
            quickPopup.setVersionNumber(mPopup.getVersionNumber());
            quickPopup.setUIGeneration(mPopup.getUIGeneration());

            // texts
            if (mTexts.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (Text text : mTexts) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append("\n\n"); // put empty line between texts
                    }
                    // Each text resolves through getText, so a matching override in the layout
                    // data replaces the widget's own text.
                    stringBuilder.append(getText(text));
                }
                quickPopup.setMessage(stringBuilder.toString());
            }
            // buttons
            if (mButtons.size() > 0) {
                List<Button> buttons = new ArrayList<>(mButtons);
                // sort buttons so standard buttons come first
                Collections.sort(buttons, new Comparator<Button>() {
                    @Override
                    public int compare(Button button1, Button button2) {
                        // Gives -1 when only button1 is standard (a null style counts as
                        // standard), +1 when only button2 is, and otherwise 0. Collections.sort is
                        // stable, so order within each group is kept: [X, A, B] with only X
                        // non-standard becomes [A, B, X].
                        int first = 0;
                        if (button1.getButtonStyle() == null || button1.getButtonStyle() == Types.ButtonStyle.STANDARD) {
                            --first;
                        }
                        if (button2.getButtonStyle() == null || button2.getButtonStyle() == Types.ButtonStyle.STANDARD) {
                            ++first;
                        }
                        return first;
                    }
                });
                // Slots by count: one button goes to positive; two go to positive and negative;
                // three go to positive, neutral and negative.
                if (buttons.size() > 0) {
                    Button button = buttons.remove(0);
                    quickPopup.setPositiveAction(getButtonOnClickAction(button));
                    quickPopup.setPositiveText(getButtonText(button));
                }
                // After the first removal, more than one remaining means there were three, so
                // neutral is used only then; with two buttons the second falls through to
                // negative.
                if (buttons.size() > 1) {
                    Button button = buttons.remove(0);
                    quickPopup.setNeutralAction(getButtonOnClickAction(button));
                    quickPopup.setNeutralText(getButtonText(button));
                }
                if (buttons.size() > 0) {
                    Button button = buttons.remove(0);
                    quickPopup.setNegativeAction(getButtonOnClickAction(button));
                    quickPopup.setNegativeText(getButtonText(button));
                }
            }
            return quickPopup;
        }
        return null;
    }

    /**
     * The first data entry with an equal id and a non-null click action wins; TextUtils.equals
     * treats two null ids as equal. Otherwise the button's own action is used.
     */
    private Action getButtonOnClickAction(Button button) {
        if (mWidgetLayoutData != null) {
            for (WidgetLayoutData data : mWidgetLayoutData) {
                if (TextUtils.equals(data.getId(), button.getId()) && data.getOnClick() != null) {
                    return data.getOnClick();
                }
            }
        }
        return button.getOnClick();
    }

    /**
     * Only ButtonViewData entries with non-null text count, so a matching entry of another type,
     * or one with null text, leaves the button's own label.
     */
    private String getButtonText(Button button) {
        if (mWidgetLayoutData != null) {
            for (WidgetLayoutData data : mWidgetLayoutData) {
                if (TextUtils.equals(data.getId(), button.getId()) &&
                    data instanceof ButtonViewData &&
                    ((ButtonViewData) data).getText() != null) {
                    return ((ButtonViewData) data).getText();
                }
            }
        }
        return button.getText();
    }

    /**
     * Same lookup as getButtonText, but it accepts only TextViewData entries.
     */
    private String getText(Text text) {
        if (mWidgetLayoutData != null) {
            for (WidgetLayoutData data : mWidgetLayoutData) {
                if (TextUtils.equals(data.getId(), text.getId()) &&
                    data instanceof TextViewData &&
                    ((TextViewData) data).getText() != null) {
                    return ((TextViewData) data).getText();
                }
            }
        }
        return text.getText();
    }
}
