/*
 * Wrapper holding only transactionInfo, the single-field shape that resolveNodeType accepts from
 * raw JSON.
 */
package com.evtevex.android.data.compatibility;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PurchasedItemInfoResponse {

    public PurchaseItemInfo transactionInfo;

}
