/*
 * JSON-bound holder of a Firebase id and an FCM token; unknown fields ignored.
 */
package com.garlaro.android.ease.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class FirebaseData {
	public String firebaseId;
	public String tokenFCM;
}
