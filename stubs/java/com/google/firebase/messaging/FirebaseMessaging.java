/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging): no Firebase servers here; subscribing to
 * a topic completes at once. Push notifications reach the app as the launcher's extras, not through
 * this class.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	private FirebaseMessaging() {
	}

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public Task<Void> subscribeToTopic(String topic) {
		return Tasks.forResult(null);
	}
}
