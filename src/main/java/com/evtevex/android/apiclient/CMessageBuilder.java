/*
 * Builds a JSON object from an optional product code and parallel arrays of output keys and data
 * descriptors; the setters must run before buildMessage, and the context is needed whenever both
 * arrays are set. Each descriptor is resolved as the device id, a form field value that may be
 * encrypted, a local variable or a script result. convertToOldCMessage flattens such an object
 * into one space-separated string.
 */
package com.evtevex.android.apiclient;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.ScriptResolver;
import com.garlaro.android.ease.data.encryption.EncryptionKeyStorage;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.evtevex.android.activities.BaseActivity;

import java.util.Iterator;
import java.util.Map;

public class CMessageBuilder {
	private static final String CMESSAGE_PRODUCT_CODE_KEY = "productCode";

	private BaseActivity mContext;
	private String mProductCode;
	private String[] mPrefixes;
	private String[] mData;

	public void setContext(BaseActivity context) {
		mContext = context;
	}

	public void setProductCode(String productCode) {
		this.mProductCode = productCode;
	}

	public void setPrefixes(String[] keys) {
		this.mPrefixes = keys;
	}

	public void setData(String[] data) {
		this.mData = data;
	}

	public ObjectNode buildMessage() {
		ObjectNode cmessageObject = JsonMapperProvider.getJsonMapper().createObjectNode();

		if (!TextUtils.isEmpty(mProductCode)) {
			cmessageObject.put(CMESSAGE_PRODUCT_CODE_KEY, mProductCode);
		}

		if (mPrefixes != null && mData != null) {
			// Loops over mPrefixes, so mData must have at least as many entries.
			for (int i = 0; i < mPrefixes.length; i++) {
				// The descriptor "deviceId" is matched ignoring case.
				if ("deviceId".equalsIgnoreCase(mData[i])) {
					cmessageObject.put(mPrefixes[i], mContext.getEvteVexCredentialsManager().getDeviceId());
				} else {
					FormFieldValueDescription formFieldValueDescription = mContext.getFormFieldValue(mData[i]);
					String value;
					if (formFieldValueDescription != null) {
						// A field is sent only if it is shown or forced, and it has a value or is
						// required; a shown optional field left empty is omitted, while a required
						// empty one is sent as empty.
						if ((formFieldValueDescription.shown || formFieldValueDescription.forceUnshownValidation)
								&& (!TextUtils.isEmpty(formFieldValueDescription.value) || !formFieldValueDescription.optional)) {
							value = formFieldValueDescription.value;
							if (formFieldValueDescription.needsEncryption) {
								value = EncryptionKeyStorage.getInstance().encryptValue(formFieldValueDescription.value,
										formFieldValueDescription.cipherKeyId);
							}
							cmessageObject.put(mPrefixes[i], value);
						}
					} else if (mData[i] != null) {
						// A descriptor that is no form field is tried as a local variable first,
						// then run as a script; an empty descriptor adds nothing.
						value = mContext.getLocalVariable(mData[i]);
						if (!TextUtils.isEmpty(value)) {
							cmessageObject.put(mPrefixes[i], value);
						} else if (!TextUtils.isEmpty(mData[i])) {
							cmessageObject.put(mPrefixes[i], ScriptResolver.runScriptForString(mContext, mData[i]));
						}
					}
				}
			}
		}

		return cmessageObject;
	}

	/**
	 * Puts the product code first, then each other field as key directly followed by its value;
	 * for example productCode PC, a 1 and b 2 give "PC a1 b2", and without the product code "a1
	 * b2".
	 */
	public static String convertToOldCMessage(ObjectNode cmessageObject) {
		StringBuilder cmessageStringBuilder = new StringBuilder();

		if (cmessageObject != null) {
			// if object is valid and contains product code
			if (cmessageObject.has(CMESSAGE_PRODUCT_CODE_KEY)) {
				cmessageStringBuilder.append(cmessageObject.get(CMESSAGE_PRODUCT_CODE_KEY).asText());
			}

			Iterator<Map.Entry<String, JsonNode>> iterator = cmessageObject.fields();
			while (iterator.hasNext()) {
				Map.Entry<String, JsonNode> keyValue = iterator.next();
				if (!CMESSAGE_PRODUCT_CODE_KEY.equals(keyValue.getKey())) {
					// The space is added only between parts, so the result never starts with one.
					if (cmessageStringBuilder.length() > 0) {
						cmessageStringBuilder.append(" ");
					}
					cmessageStringBuilder.append(keyValue.getKey());
					cmessageStringBuilder.append(keyValue.getValue().asText());
				}
			}
		}

		return cmessageStringBuilder.toString();
	}
}
