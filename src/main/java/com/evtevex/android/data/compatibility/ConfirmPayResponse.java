/*
 * Deserialised result of a pay confirmation, read by CompatibilityScreenBuilder. There a result of
 * "ok" gates the content, and transactionInfo plus paymentTimeStamp form the screen id.
 */
package com.evtevex.android.data.compatibility;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evtevex.android.data.fabric.Types;
import com.evtevex.android.data.fabric.offline.OfflineItem;

/**
 * Jackson skips the nonReturnablePostConfirmData property on this type.
 */
@JsonIgnoreProperties("nonReturnablePostConfirmData")
public class ConfirmPayResponse {

    public String result;
    public PurchaseItemInfo transactionInfo;
    public OfflineItem offlineItem;
    public Types.DisplayType displayType;
    public DisplayItem[] genericCustomInfo;
    public DisplayItem[] servicesCustomInfo;
    public long paymentTimeStamp;
    public boolean delegateToBonusProgram;

}
