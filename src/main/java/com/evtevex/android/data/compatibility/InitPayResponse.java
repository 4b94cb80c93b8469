/*
 * Init-pay result with plain public fields. CompatibilityScreenBuilder reads the pay reference,
 * PIN requirement, display type, recipient name, native amount and custom display items to build
 * the confirmation screen.
 */
package com.evtevex.android.data.compatibility;

import com.evtevex.android.data.fabric.Types;
import com.evtevex.android.data.fabric.offline.OfflineItem;

public class InitPayResponse {

    public String toName;
    public String payReference;
    public boolean pinRequired;
    public long amountInNativeCurrencyTicks;
    public OfflineItem offlineItem;
    public long amountInTargetCurrencyTicks;
    public long exchangeRate;
    public String targetCurrency;
    public boolean receiverExists;
    public boolean accepted;
    public Types.RecipientStatus recipientStatus;
    public Types.DisplayType displayType;
    public DisplayItem[] genericCustomInfo;
    public DisplayItem[] servicesCustomInfo;

}
