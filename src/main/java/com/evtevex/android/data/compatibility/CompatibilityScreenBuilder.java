/*
 * Turns compatibility payment responses into Screen objects built from generic layout widgets, and
 * returns each screen's id. Each buildScreen overload reads one response type. InitPayResponse
 * gives a PIN and confirm screen, ConfirmPayResponse gives a result screen, and
 * PurchasedItemInfoResponse gives an item info screen. The item info screen can also be reached
 * from a raw JsonNode once its type is resolved. All overloads share the private widget factories
 * and fillWidgetsWithDisplayItems, which turns DisplayItem arrays into text and image widgets; the
 * class keeps no state, so calls may come in any order.
 */
package com.evtevex.android.data.compatibility;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.Types.ButtonStyle;
import com.garlaro.android.ease.data.fabric.Types.ImageAnimation;
import com.garlaro.android.ease.data.fabric.Types.Margin;
import com.garlaro.android.ease.data.fabric.Types.TextColor;
import com.garlaro.android.ease.data.fabric.Types.TextSize;
import com.garlaro.android.ease.data.fabric.Types.TextStyle;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.action.ExitAction;
import com.garlaro.android.ease.data.fabric.displayable.Screen;
import com.garlaro.android.ease.data.fabric.layout.FreeLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.HorizontalWidgetGroup;
import com.garlaro.android.ease.data.fabric.widgetlayout.VerticalWidgetGroup;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.Button;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ImageView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.Text;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextDecoration;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextField;
import com.evtevex.android.R;
import com.evtevex.android.data.fabric.Types.DisplayType;
import com.evtevex.android.data.fabric.action.ConfirmPayAction;
import com.evtevex.android.data.internal.EvteVexMoneyAmount;

import java.util.ArrayList;

public final class CompatibilityScreenBuilder {

    /**
     * Prepended to the payment reference to form the id of an item info screen; for example,
     * reference "R1" gives "itemInfoScreen:R1".
     */
    private static final String PURCHASED_ITEM_INFO_SCREEN_PREFIX = "itemInfoScreen:";

    private static final String INIT_PAY_LAYOUT_ID = "compatibilityInitPay";
    /**
     * Widget ids for the init-pay screen. IPP_ENTER_PIN_ID is also handed to the confirm action as
     * its credentials data source, which ties the action to the PIN field.
     */
    private static final String IPP_ENTER_PIN_ID = "cipp/enterPin";
    private static final String IPP_CONFIRM_BTN_ID = "cipp/confirmBtn";
    private static final String IPP_TYPE_LABEL_ID = "cipp/typeLabel";
    private static final String IPP_TYPE_DESC_ID = "cipp/typeDesc";
    private static final String IPP_PRICE_LABEL_ID = "cipp/priceLabel";
    private static final String IPP_PRICE_DESC_ID = "cipp/priceDesc";
    private static final String IPP_CANCEL_BTN_ID = "cipp/cancelBtn";

    /**
     * Style codes understood only by createText; any other value leaves the text with an empty
     * decoration.
     */
    public static final int TEXT_STYLE_SINGLE_DESC = 101;
    public static final int TEXT_STYLE_STANDARD_LABEL = 102;
    public static final int TEXT_STYLE_STANDARD_DESC = 103;

    private CompatibilityScreenBuilder() {
        // Non-instantiatable
    }

    /**
     * Builds the payment confirmation screen from an init-pay response, keyed by the pay
     * reference, and returns that id. The input and buttons come first, followed by the item
     * details chosen by displayType.
     */
    public static String buildScreen(Context context, InitPayResponse response) {
        Screen screen = new Screen();
        screen.setVersionNumber(-1);
        screen.setId(response.payReference);
        screen.setTitle(context.getResources().getString(R.string.pin_verification_title));

        FreeLayout freeLayout = new FreeLayout();
        VerticalWidgetGroup verticalGroup = new VerticalWidgetGroup();
        verticalGroup.setId(INIT_PAY_LAYOUT_ID);
        ArrayList<WidgetLayout> content = new ArrayList<WidgetLayout>();

        // With a PIN, the field precedes the buttons and the confirm action names the field id as
        // its credentials source. Without a PIN, the confirm action carries only the pay
        // reference.
        if (response.pinRequired) {
            TextField enterPin = new TextField();
            enterPin.setId(IPP_ENTER_PIN_ID);
            // The input type string is passed through unchanged to the TextField.
            enterPin.setInputType("passwordDigits_4_4");
            enterPin.setLabel(context.getResources().getString(R.string.enter_pin_label));

            HorizontalWidgetGroup pinSlot = new HorizontalWidgetGroup();

            Button confirmBtn = new Button();
            // Each button takes 50 percent, so the pair fills one row of the horizontal group.
            confirmBtn.setSpacePercentage(50);
            confirmBtn.setId(IPP_CONFIRM_BTN_ID);
            confirmBtn.setButtonStyle(ButtonStyle.STANDARD);
            confirmBtn.setText(context.getResources().getString(R.string.confirm_button));
            confirmBtn.setOnClick(createConfirmPayAction(IPP_ENTER_PIN_ID, response.payReference));

            Button cancelBtn = new Button();
            cancelBtn.setSpacePercentage(50);
            cancelBtn.setId(IPP_CANCEL_BTN_ID);
            cancelBtn.setButtonStyle(ButtonStyle.DIMMED);
            cancelBtn.setText(context.getResources().getString(R.string.cancel_button));
            // Cancel leaves the flow through ExitAction in both branches.
            cancelBtn.setOnClick(new ExitAction());

            pinSlot.setContent(new WidgetLayout[]{ confirmBtn, cancelBtn });

            content.add(enterPin);
            content.add(pinSlot);
        } else {
            HorizontalWidgetGroup simpleSlot = new HorizontalWidgetGroup();

            Button confirmBtn = new Button();
            confirmBtn.setSpacePercentage(50);
            confirmBtn.setId(IPP_CONFIRM_BTN_ID);
            confirmBtn.setButtonStyle(ButtonStyle.STANDARD);
            confirmBtn.setText(context.getResources().getString(R.string.confirm_button));
            confirmBtn.setOnClick(createConfirmPayAction(response.payReference));

            Button cancelBtn = new Button();
            cancelBtn.setSpacePercentage(50);
            cancelBtn.setId(IPP_CANCEL_BTN_ID);
            cancelBtn.setButtonStyle(ButtonStyle.DIMMED);
            cancelBtn.setText(context.getResources().getString(R.string.cancel_button));
            cancelBtn.setOnClick(new ExitAction());

            simpleSlot.setContent(new WidgetLayout[]{ confirmBtn, cancelBtn });

            content.add(simpleSlot);
        }

        // STANDARD adds label and description text pairs for the recipient and the price, and
        // CUSTOM renders the custom display items. Any other display type leaves only the input
        // and buttons.
        if (response.displayType == DisplayType.STANDARD) {
            Text typeLabel = new Text();
            typeLabel.setId(IPP_TYPE_LABEL_ID);
            typeLabel.setDecoration(
                    generateTextDecoration(TextColor.DARK, TextSize.MEDIUM, TextStyle.BOLD));
            typeLabel.setText(context.getResources().getString(R.string.type_label));

            Text typeDesc = new Text();
            typeDesc.setId(IPP_TYPE_DESC_ID);
            typeDesc.setDecoration(
                    generateTextDecoration(TextColor.LIGHT, TextSize.SMALL, TextStyle.NORMAL));
            // Removing the top margin keeps each description close to the label above it.
            typeDesc.setDisabledMargins(generateDisabledMargins(Margin.TOP));
            typeDesc.setText(response.toName);

            Text priceLabel = new Text();
            priceLabel.setId(IPP_PRICE_LABEL_ID);
            priceLabel.setDecoration(
                    generateTextDecoration(TextColor.DARK, TextSize.MEDIUM, TextStyle.BOLD));
            priceLabel.setText(context.getResources().getString(R.string.price_label));

            Text priceDesc = new Text();
            priceDesc.setId(IPP_PRICE_DESC_ID);
            priceDesc.setDecoration(
                    generateTextDecoration(TextColor.LIGHT, TextSize.SMALL, TextStyle.NORMAL));
            priceDesc.setDisabledMargins(generateDisabledMargins(Margin.TOP));
            // The native-currency amount in ticks is formatted by EvteVexMoneyAmount.
            priceDesc.setText(
                    new EvteVexMoneyAmount(response.amountInNativeCurrencyTicks).toString());

            content.add(typeLabel);
            content.add(typeDesc);
            content.add(priceLabel);
            content.add(priceDesc);
        } else if (response.displayType == DisplayType.CUSTOM) {
            // Service-specific info is used whenever it is non-null, even if empty, and generic
            // info only when it is null. Images are enabled here.
            DisplayItem[] displayItems = (response.servicesCustomInfo != null) ?
                    response.servicesCustomInfo :
                    response.genericCustomInfo;
            fillWidgetsWithDisplayItems(displayItems, content, true);
        }

        // The list is copied into an array sized to its count, so a screen with no PIN and no
        // details holds just the button row.
        verticalGroup.setContent(content.toArray(new WidgetLayout[content.size()]));
        freeLayout.setContent(verticalGroup);
        screen.setContent(freeLayout);
        // Only the id leaves this method; the screen built above is not returned.
        return screen.getId();
    }

    /**
     * Builds a decoration holding a single style. A null color becomes a null color string rather
     * than calling toString on null.
     */
    private static TextDecoration generateTextDecoration(TextColor textColor, TextSize textSize,
            TextStyle textStyle) {
        TextDecoration decoration = new TextDecoration();
        decoration.setTextColor(textColor != null ? textColor.toString() : null);
        decoration.setTextSize(textSize);
        decoration.setTextStyles(new TextStyle[]{ textStyle });
        return decoration;
    }

    /**
     * Builds the confirm-pay result screen and returns its id, formed as paymentReference + ":" +
     * paymentTimeStamp. For example, reference "R1" at stamp 1700 gives "R1:1700", or ":1700" when
     * there is no transaction info.
     */
    public static String buildScreen(Context context, ConfirmPayResponse response) {
        Screen scr = new Screen();
        scr.setVersionNumber(-1);
        if (response.transactionInfo != null) {
            scr.setId(response.transactionInfo.paymentReference + ":" + response.paymentTimeStamp);
        } else {
            scr.setId(":" + response.paymentTimeStamp);
        }

        // Only an "ok" result gets a title and content. Any other result, including null, yields a
        // screen carrying only its id.
        if ("ok".equals(response.result)) {
            scr.setTitle(context.getResources().getString(R.string.confirm_pay_title));
            ArrayList<WidgetLayout> widItems = new ArrayList<WidgetLayout>();

            FreeLayout frLayout = new FreeLayout();
            scr.setContent(frLayout);

            VerticalWidgetGroup verticalGroup = new VerticalWidgetGroup();
            frLayout.setContent(verticalGroup);

            // For STANDARD, transaction display items are shown as text only because images are
            // disabled, and without transaction info a single success message stands in. CUSTOM
            // uses the same services-before-generic choice as the init-pay screen, with images
            // enabled.
            if (response.displayType == DisplayType.STANDARD) {
                if (response.transactionInfo != null) {
                    fillWidgetsWithDisplayItems(response.transactionInfo.displayItems, widItems,
                            false);
                } else {
                    widItems.add(createText(context.getResources().getString(
                            R.string.confirm_pay_success_desc), TEXT_STYLE_SINGLE_DESC));
                }
            } else if (response.displayType == DisplayType.CUSTOM) {

                DisplayItem[] displayItems = (response.servicesCustomInfo != null) ?
                        response.servicesCustomInfo :
                        response.genericCustomInfo;

                fillWidgetsWithDisplayItems(displayItems, widItems, true);
            }

            // The Next button is appended last for every ok result, including display types that
            // add no items, and it exits the flow.
            widItems.add(createButton(context.getResources().getString(R.string.next_button),
                    new ExitAction()));

            verticalGroup.setContent(widItems.toArray(new WidgetLayout[widItems.size()]));
        }

        return scr.getId();
    }

    /**
     * Builds the purchased item info screen. The title is always set, but the id and content are
     * set only when the transaction info and its display items are both present.
     */
    public static String buildScreen(Context context, PurchasedItemInfoResponse response) {
        Screen scr = new Screen();
        scr.setVersionNumber(-1);
        scr.setTitle(context.getResources().getString(R.string.item_info_title));

        if (response != null) {
            // Without display items the id is never assigned, so the returned value is whatever
            // Screen holds by default.
            if (response.transactionInfo != null && response.transactionInfo.displayItems != null) {
                scr.setId(PURCHASED_ITEM_INFO_SCREEN_PREFIX +
                        response.transactionInfo.paymentReference);

                FreeLayout frLayout = new FreeLayout();
                scr.setContent(frLayout);

                VerticalWidgetGroup verticalGroup = new VerticalWidgetGroup();
                frLayout.setContent(verticalGroup);

                ArrayList<WidgetLayout> widItems = new ArrayList<WidgetLayout>();
                fillWidgetsWithDisplayItems(response.transactionInfo.displayItems, widItems, true);
                verticalGroup.setContent(widItems.toArray(new WidgetLayout[widItems.size()]));
            }
        }

        return scr.getId();
    }

    /**
     * Converts a raw JSON node into a typed response and builds its screen. Returns null when the
     * node's shape is not recognised or conversion fails.
     */
    public static String buildScreen(Context context, JsonNode jsonResponse) {
        String result = null;
        JavaType type = resolveNodeType(jsonResponse);
        if (type != null) {
            try {
                ObjectMapper mapper = JsonMapperProvider.getJsonMapper();
                // Jackson's convertValue signals a failed conversion with
                // IllegalArgumentException, which the catch below turns into a null result.
                Object object = mapper.convertValue(jsonResponse, type);
                if (object instanceof PurchasedItemInfoResponse) {
                    result = buildScreen(context, (PurchasedItemInfoResponse) object);
                }
            } catch (IllegalArgumentException e) {
                // Do not updated screen
            }
        }
        return result;
    }

    /**
     * Recognises only an object with exactly one field named transactionInfo and maps it to
     * PurchasedItemInfoResponse; a null node or any other shape returns null. For example,
     * {"transactionInfo":{...},"x":1} has size 2 and is rejected.
     */
    private static JavaType resolveNodeType(JsonNode jsonResponse) {
        JavaType type = null;

        if (jsonResponse != null) {
            if (jsonResponse.size() == 1 && jsonResponse.has("transactionInfo")) {
                ObjectMapper mapper = JsonMapperProvider.getJsonMapper();
                TypeFactory typeFactory = mapper.getTypeFactory();
                type = typeFactory.constructType(PurchasedItemInfoResponse.class);
            }
        }

        return type;
    }

    /**
     * Appends widgets for each display item to widItems in array order, and a null array adds
     * nothing. Types are matched case-insensitively and unrecognised types are skipped, as are PNG
     * items when enableImages is false.
     */
    public static void fillWidgetsWithDisplayItems(DisplayItem[] items,
            ArrayList<WidgetLayout> widItems, boolean enableImages) {

        if (items != null) {
            for (DisplayItem item : items) {
                if (DisplayItem.TYPE_PLAIN_TEXT.equalsIgnoreCase(item.type)) {
                    if (!TextUtils.isEmpty(item.label)) {
                        widItems.add(createText(item.label, TEXT_STYLE_STANDARD_LABEL));
                    }

                    if (!TextUtils.isEmpty(item.value)) {
                        // A value with no label gets the single-description style, which keeps its
                        // top margin, while a value under a label drops that margin.
                        int style = TextUtils.isEmpty(item.label) ?
                                TEXT_STYLE_SINGLE_DESC : TEXT_STYLE_STANDARD_DESC;
                        widItems.add(createText(item.value, style));
                    }
                } else if (enableImages && DisplayItem.TYPE_IMAGE_PNG.equalsIgnoreCase(item.type)) {
                    if (!TextUtils.isEmpty(item.label)) {
                        widItems.add(createText(item.label, TEXT_STYLE_STANDARD_LABEL));
                    }

                    // The label is added even when the image value is null. An empty value still
                    // produces an image widget, because only null is checked.
                    if (item.value != null) {
                        Image image = new Image();
                        // The item's type is stored as the MIME type exactly as received, so its
                        // case may differ from TYPE_IMAGE_PNG.
                        image.setMimeType(item.type);
                        image.setBase64Data(item.value);

                        ImageView iv = new ImageView();
                        if (item.getShowingProperties() != null) {
                            iv.setShowingProperties(item.getShowingProperties());
                        }
                        iv.setImage(image);

                        // Blinking items pulse; others keep the ImageView's default animation.
                        if (item.isBlinking) {
                            iv.setAnimationType(ImageAnimation.PULSE);
                        }
                        widItems.add(iv);
                    }
                }
            }
        }
    }

    /**
     * Builds a confirm action that reads credentials from the named widget; used when a PIN is
     * required.
     */
    private static ConfirmPayAction createConfirmPayAction(String credentialsDataSource,
            String paymentReference) {
        ConfirmPayAction confPay = new ConfirmPayAction();
        confPay.setCredentialsDataSource(credentialsDataSource);
        confPay.setPaymentReference(paymentReference);
        return confPay;
    }

    /**
     * Builds a confirm action without a credentials source; used when no PIN is required.
     */
    private static ConfirmPayAction createConfirmPayAction(String paymentReference) {
        ConfirmPayAction confPay = new ConfirmPayAction();
        confPay.setPaymentReference(paymentReference);
        return confPay;
    }

    /**
     * Builds a text widget whose decoration depends on the style code. Labels are light-colored,
     * medium-sized and light-weight, while descriptions are dark, small and normal. Only
     * STANDARD_DESC also disables the top margin.
     */
    private static Text createText(String text, int textStyle) {
        Text widText = new Text();
        widText.setText(text);

        TextDecoration dec = new TextDecoration();

        if (textStyle == TEXT_STYLE_STANDARD_LABEL) {
            dec.setTextColor(TextColor.LIGHT.toString());
            dec.setTextSize(TextSize.MEDIUM);
            dec.setTextStyles(new TextStyle[]{ TextStyle.LIGHT });
        } else if (textStyle == TEXT_STYLE_STANDARD_DESC) {
            dec.setTextColor(TextColor.DARK.toString());
            dec.setTextSize(TextSize.SMALL);
            dec.setTextStyles(new TextStyle[]{ TextStyle.NORMAL });
            widText.setDisabledMargins(new Margin[]{ Margin.TOP });
        } else if (textStyle == TEXT_STYLE_SINGLE_DESC) {
            dec.setTextColor(TextColor.DARK.toString());
            dec.setTextSize(TextSize.SMALL);
            dec.setTextStyles(new TextStyle[]{ TextStyle.NORMAL });
        }

        widText.setDecoration(dec);
        return widText;
    }

    /**
     * Builds a standard-styled button with no id or space percentage set.
     */
    private static Button createButton(String text, Action onClickAction) {
        Button widButton = new Button();
        widButton.setButtonStyle(ButtonStyle.STANDARD);
        widButton.setText(text);
        widButton.setOnClick(onClickAction);
        return widButton;
    }

    /**
     * Wraps one margin in the array form that setDisabledMargins takes.
     */
    private static Margin[] generateDisabledMargins(Margin margin) {
        return new Margin[]{ margin };
    }
}
