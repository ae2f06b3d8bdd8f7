/*
 * Stand-in for Google Play services' GoogleSignInClient (play-services-auth): no Google servers here;
 * the sign-in intent opens SignInStandInActivity, where the person types the account e-mail and name,
 * and revoking forgets the account the stand-in keeps.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

	private final Context mContext;
	private final GoogleSignInOptions mOptions;

	GoogleSignInClient(Context context, GoogleSignInOptions options) {
		mContext = context.getApplicationContext();
		mOptions = options;
	}

	public Intent getSignInIntent() {
		return new Intent(mContext, SignInStandInActivity.class)
				.putExtra(SignInStandInActivity.EXTRA_SERVER_CLIENT_ID, mOptions.serverClientId);
	}

	/**
	 * No grant to revoke on a server: the account is forgotten.
	 */
	public Task<Void> revokeAccess() {
		GoogleSignIn.forget(mContext);
		return Tasks.forResult(null);
	}
}
