/*
 * Verifies Google ID token strings and keeps the outcome for later queries. The constructor builds
 * one GoogleIdTokenVerifier that checks tokens against the given audience list. It fetches public
 * certificates from the URL in the system property google.certs.url, or from the library default.
 * check records success in isValid and I/O failures in mProblem, which problem() and isValid()
 * report afterwards.
 */
package com.belbelor;

import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdTokenVerifier;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class AuthChecker {

    private final static Logger LOG = Logger.getLogger(AuthChecker.class.getName());
    private final String mAudience;
    private final List<String> mClientIDs;
    private final JsonFactory mJFactory;
    private final GoogleIdTokenVerifier mVerifier;
    /**
     * Starts as a time-out hint and changes only on IOException, so a token that simply fails
     * verification leaves this text unchanged.
     */
    private String mProblem;
    /**
     * Set to true on the first accepted token and never reset, so it stays true even if a later
     * check fails.
     */
    private boolean isValid;

    public AuthChecker(String[] aud, String clientID) {

        mProblem = "Verification failed. (Time-out?)";
        isValid = false;

        //-- set parameters
        mClientIDs = Arrays.asList(aud);
        // The aud array becomes the verifier's audience list. clientID is kept only in mAudience,
        // which the verifier never receives.
        mAudience = clientID;

        //-- create verifier.
        final NetHttpTransport transport = new NetHttpTransport();
        mJFactory = new JacksonFactory();
        GoogleIdTokenVerifier.Builder builder = new GoogleIdTokenVerifier.Builder(transport, mJFactory);
        builder.setPublicCertsEncodedUrl(System.getProperty("google.certs.url", com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants.DEFAULT_PUBLIC_CERTS_ENCODED_URL));
        builder.setAudience(mClientIDs);
        mVerifier = builder.build();
    }

    public GoogleIdToken.Payload check(String tokenString) throws Exception, GeneralSecurityException {

        GoogleIdToken.Payload payload = null;

        try {
            // verify returns null when the token fails its checks, so payload stays null without
            // any exception. A GeneralSecurityException propagates to the caller.
            GoogleIdToken token = mVerifier.verify(tokenString);
            if (token != null && token.getPayload() != null) {
                // getEmailVerified returns a Boolean that may be null. Boolean.TRUE.equals treats
                // null as unverified, so such tokens also throw.
                if (!Boolean.TRUE.equals(token.getPayload().getEmailVerified())) {
                    throw new Exception("Email is not verified");
                } else {
                    payload = token.getPayload();
                    isValid = true;
                }
            }
        } catch (IOException e) {
            mProblem = "IOException: " + e.getLocalizedMessage();
        }

        return payload;
    }

    public String problem() {
        return mProblem;
    }

    public boolean isValid() {
        return isValid;
    }


}
