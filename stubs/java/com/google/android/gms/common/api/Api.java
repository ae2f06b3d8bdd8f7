/*
 * Stand-in for Google Play services' Api (play-services-base): only the type of an API that a
 * GoogleApiClient is built with (Auth.GOOGLE_SIGN_IN_API) and of its options.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
