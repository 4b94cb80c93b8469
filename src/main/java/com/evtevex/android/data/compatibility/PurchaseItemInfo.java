/*
 * Transaction details whose displayItems and paymentReference feed the confirm-pay and item info
 * screens; unknown JSON properties are ignored.
 */
package com.evtevex.android.data.compatibility;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PurchaseItemInfo {

    public String label;
    public String message;
    public String[] additionalData;
    public DisplayItem[] displayItems;
    public String paymentReference;
    public JsonNode jsonData;

}
