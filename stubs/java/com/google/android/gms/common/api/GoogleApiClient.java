/*
 * Stand-in for Google Play services' GoogleApiClient (play-services-base): no connection to the Play
 * services app; the client only keeps its context and the options of each API it was built with, which
 * Auth.GoogleSignInApi reads to open the stand-in sign-in screen.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {

	public interface OnConnectionFailedListener {
		void onConnectionFailed(@NonNull ConnectionResult result);
	}

	private final Context mContext;
	private final Map<Api<?>, Object> mApis;

	private GoogleApiClient(Context context, Map<Api<?>, Object> apis) {
		mContext = context;
		mApis = apis;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Stand-in only: the options given with addApi for this API, null when it was not added.
	 */
	@SuppressWarnings("unchecked")
	public <O> O getApiOptions(Api<O> api) {
		return (O) mApis.get(api);
	}

	public static final class Builder {

		private final Context mContext;
		private final Map<Api<?>, Object> mApis = new HashMap<>();

		public Builder(@NonNull Context context) {
			mContext = context;
		}

		public <O> Builder addApi(@NonNull Api<O> api, @NonNull O options) {
			mApis.put(api, options);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mContext, new HashMap<>(mApis));
		}
	}
}
