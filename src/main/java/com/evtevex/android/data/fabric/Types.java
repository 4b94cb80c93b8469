/*
 * Groups the enumerations of this package's data model, such as the NativeScreen values that
 * ShowNativeScreenAction carries; the private constructor stops the holder itself from being
 * instantiated.
 */
package com.evtevex.android.data.fabric;

public final class Types {

    private Types() {}

    public enum ProfileType {
        ADDRESS, VEHICLE
    }

    public enum RecipientStatus {
        PRIVATE, VERIFIED_PRIVATE, VERIFIED_MERCHANT, VERIFIED_MERCHANT_WITH_LIMITED_RIGHTS
    }

    public enum DisplayType {
        STANDARD, CUSTOM
    }

    public enum OfflineItemStatus {
        HIDDEN, INCOMPLETED, COMPLETED, DYNAMIC, DELETED
    }

    public enum NativeScreen {
        SETTINGS, CODE_SCANNER, CODE_SCANNER_ZXING, CHANGE_PIN, CHANGE_PASSWORD, ACCOUNT_DETAILS, OFFLINE_ITEMS_STASH, CREDIT_CARD_SCANNER, ATENA_SCANNER
    }
}
