/*
 * Stand-in for Firebase Auth (firebase-auth): no Firebase servers here; signing in with a Google
 * credential reads the claims of its ID token (the stand-in sign-in's JWT: the signature is
 * not checked, the expiry is) and the user stays signed in, kept in the stand-in's SharedPreferences
 * of the running application, until signOut().
 */
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {

	private static final String PREFS = "com.google.firebase.auth.standin";
	private static final String KEY_UID = "uid";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_NAME = "displayName";

	private static FirebaseAuth sInstance;

	private final Application mApp;
	private FirebaseUser mCurrentUser;

	private FirebaseAuth(Application app) {
		mApp = app;
		SharedPreferences prefs = prefs();
		if (prefs.contains(KEY_UID))
			mCurrentUser = new FirebaseUser(prefs.getString(KEY_UID, null), prefs.getString(KEY_EMAIL, null),
					prefs.getString(KEY_NAME, null));
	}

	/**
	 * The instance of the running application (a new application, e.g. a new test, gets its own).
	 */
	public static synchronized FirebaseAuth getInstance() {
		Application app = ActivityThread.currentApplication();
		if (sInstance == null || sInstance.mApp != app)
			sInstance = new FirebaseAuth(app);
		return sInstance;
	}

	public FirebaseUser getCurrentUser() {
		return mCurrentUser;
	}

	/**
	 * A completed Task: the user of the ID token's claims (sub, email, name), or a FirebaseException
	 * when there is no ID token or it is malformed or expired.
	 */
	public Task<AuthResult> signInWithCredential(AuthCredential credential) {
		final FirebaseUser user;
		try {
			JSONObject claims = claimsOf(credential.idToken);
			String uid = claims.optString("sub", null);
			String email = claims.optString("email", null);
			if (uid == null || email == null)
				throw new FirebaseException("ID token without sub or email");
			if (claims.optLong("exp", 0) <= System.currentTimeMillis() / 1000)
				throw new FirebaseException("ID token expired");
			user = new FirebaseUser(uid, email, claims.optString("name", null));
		} catch (FirebaseException e) {
			return Tasks.forException(e);
		}

		mCurrentUser = user;
		prefs().edit()
				.putString(KEY_UID, user.getUid())
				.putString(KEY_EMAIL, user.getEmail())
				.putString(KEY_NAME, user.getDisplayName())
				.apply();

		return Tasks.forResult(new AuthResult() {
		});
	}

	public void signOut() {
		mCurrentUser = null;
		prefs().edit().clear().apply();
	}

	private SharedPreferences prefs() {
		return mApp.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The payload of a JWT (header.payload.signature, base64url).
	 */
	private static JSONObject claimsOf(String idToken) throws FirebaseException {
		if (idToken == null)
			throw new FirebaseException("The stand-in signs in with a Google ID token only");
		String[] parts = idToken.split("\\.", -1);
		if (parts.length != 3)
			throw new FirebaseException("Malformed ID token");
		try {
			byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
			return new JSONObject(new String(payload, StandardCharsets.UTF_8));
		} catch (IllegalArgumentException | JSONException e) {
			throw new FirebaseException("Malformed ID token", e);
		}
	}
}
