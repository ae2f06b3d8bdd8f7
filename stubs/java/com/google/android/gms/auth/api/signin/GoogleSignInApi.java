/*
 * Stand-in for Google Play services' GoogleSignInApi (play-services-auth): the type of
 * Auth.GoogleSignInApi, which gives the intent of the stand-in sign-in screen.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {

	Intent getSignInIntent(GoogleApiClient client);
}
