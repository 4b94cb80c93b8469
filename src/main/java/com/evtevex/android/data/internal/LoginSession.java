/*
 * Holds a login response as Jackson-bound public fields: top-level session data plus nested
 * account, card, report, automatic-transfer and app-version objects. Every class here ignores
 * unknown JSON properties, so fields the server adds don't break parsing. Fields missing from the
 * JSON keep Java defaults: null for objects and arrays, 0 for longs and false for booleans.
 */
package com.evtevex.android.data.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginSession {
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ReportType {
		public String reportName;
		
		/**
		 * Null when the JSON has no such array, so callers must check before iterating.
		 */
		public String[] reportParams;
		
		public String reportDisplayName;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class CardData {
		/**
		 * A long, so a missing value reads as 0 and can't be told apart from a real 0.
		 */
		public long lnodeInternalCardId;
		
		public String safeCardNumber;
		
		public String shortCardNumber;
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AutomaticTransferSettings {
		public String frequency;
		
		public long frequencyValue;
		
		public String transferOption;
		
		public String toAccountId;
		
		public boolean isExternalTransfer;
		
		public long transferOptionAmount;
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AccountInfo {
		public String evteVexId;
		
		public String partnerId;
		
		public String accountId;
		
		public String locale;
		
		public String paylinkSecret;
		
		public String nip;

		public String regon;
		
		public String mobile;

		public String merchantHandlerType;
		
		public String email;

		public String currency;

		public String countryCode;
		
		public String city;

		public String address;

		public String postalCode;

		public String lastLoginTime;

		public String name;

		public String phone;

		public String status;

		public boolean locked;
		
		public String emailPaymentNotificationType;
		
		public String smsPaymentNotificationType;
		
		public long gmtOffset;
		
		public long balanceInTicks;
		
		public long availableBalanceInTicks;
		
		public String userType;
		
		public String partner;
		
		public String callbackUrl;
		
		/**
		 * Null, not empty, when the response has no cards.
		 */
		public CardData[] cardsData;
		
		public boolean verifiedViaBankTransfer;
		
		public String bankTransferVerificationData;
		
		public long invitationsCount;
		
		public long paymentsInCount;
		
		public long paymentsOutCount;

		/**
		 * Null when the response carries no transfer settings, so nested fields need a null check
		 * first.
		 */
		public AutomaticTransferSettings autoTransferSettings;
		
		public boolean pinlessEnabled;
		
		public boolean delayedPaymentMerchant;
		
		public long delayedPaymentTimeout;
		
		public boolean confirmDelayedPaymentOnTimeout;
		
		public String bankTransferVerificationAccount;
		
		public boolean enablePaylinkSecret;
		
		public String initPayCallbackUrl;
		
		public boolean canSeePrivateData;
		
		public boolean frozen;

	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class MobileAppsVersion {
		public String androidAppVersion;
		
		public String iphoneAppVersion;
		
		public String bbMobileAppVersion;
		
		public String javaMobileAppVersion;
		
		public String symbianAppVersion;
		
		public String winMobileAppVersion;
		
	}

	/**
	 * Null if the response has no account object; every account field is reached through this.
	 */
	public AccountInfo accountInfo;
	
	public String sessionId;
	
	/**
	 * Null when absent, like the other array fields.
	 */
	public ReportType[] reportTypes;
	
	public String permissions;
	
	public String clientApplicationVersion;
	
	/**
	 * Null when the response lists no app versions.
	 */
	public MobileAppsVersion mobileApplicationsVersions;
}
