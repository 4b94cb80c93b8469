/*
 * Holds the Firebase Cloud Messaging registration token and the Firebase installation id in static
 * fields. initAsync starts both lookups; their callbacks fill the fields later, and
 * getFirebaseData packages whatever has arrived by then.
 */
package com.evtevex.android.fcm;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.garlaro.android.ease.data.FirebaseData;

public class FirebaseRegistrationTokenProvider
{
	private static String fcmRegistrationToken;
	private static String instanceId;

	public static void initAsync()
	{
		try
		{
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
					task -> {
						// A failed token task leaves the token field unchanged.
						if (!task.isSuccessful())
							return;
						fcmRegistrationToken = task.getResult();
					});
		}
		catch (Exception e)
		{
		}

		try
		{
			FirebaseInstallations.getInstance().getId().addOnSuccessListener(
					firebaseId -> {
						instanceId = firebaseId;
					});
		}
		catch (Exception e)
		{
		}
	}

	public static FirebaseData getFirebaseData()
	{
		// Null only when neither value has arrived; otherwise either field in the result may still
		// be null.
		if (fcmRegistrationToken == null && instanceId == null)
			return null;

		FirebaseData firebaseData = new FirebaseData();
		firebaseData.firebaseId = instanceId;
		firebaseData.tokenFCM = fcmRegistrationToken;
		return firebaseData;
	}
}
