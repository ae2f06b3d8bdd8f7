/*
 * Stand-in for Firebase Instance ID (firebase-iid): no Firebase servers here; the token is a random
 * one made once and kept for the process.
 */
package com.google.firebase.iid;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	private final String mToken;

	private FirebaseInstanceId() {
		byte[] random = new byte[32];
		new SecureRandom().nextBytes(random);
		mToken = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	/**
	 * A completed Task holding the token.
	 */
	public Task<InstanceIdResult> getInstanceId() {
		return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
			@Override
			public String getToken() {
				return mToken;
			}
		});
	}
}
