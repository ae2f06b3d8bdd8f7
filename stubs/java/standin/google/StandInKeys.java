/*
 * Stand-in for Google's token signing keys: no Google servers here. The stand-in sign-in
 * (GoogleSignInAccount) and GoogleAuthUtil sign their ID and access tokens (RS256 JWTs) with this
 * fixed test key; the stand-in servers (GoogleServersStandIn) serve its certificate at the
 * certificate endpoint, as Google's is served, and check access tokens with it. A test key, known
 * to anyone who reads this file: it protects nothing.
 */
package standin.google;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.api.client.json.webtoken.JsonWebToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public final class StandInKeys {

	/** "kid" of the tokens and key of the certificate at the certificate endpoint. */
	public static final String KEY_ID = "standin-1";
	/** Issuer Google writes in its tokens; the ID-token verifiers of the Google API client check it. */
	static final String ISSUER = "https://accounts.google.com";
	/** Lifetime of a token, in seconds (one hour, as Google's). */
	private static final long LIFETIME = 3600;

	/** PKCS#8 RSA 2048 private key, base64. */
	private static final String PRIVATE_KEY = ""
			+ "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQD0BzJjE99lj9AviFpmiyanCRoQzSCoj1JbKG+bhqPMK0fe"
			+ "Nu15zMsr2bMn9dBRN6kzMxarqqaM+yjB/mk1IeFuhQ2ZlQOR/OIZT7uuNrx3BicB9kct6NesApHXxBPbIv1mmhqFbsByOodN"
			+ "ThU+vTb/LhloXPpHW6THHmzK3ozwwTz8O3rG0rCM9dkD+F9uj21Gqz4QS3XyuM7XBu4D+cQHGuXL7Y0RBZq8d4zNwVVBagMh"
			+ "cTm3qmfiPmgAkFRsE9YB3Z3yAuAOdhmfxSZHpKsDv3ryqS0UjtHDbcT2dYcjglqCWoVOIaEbgEF4hmqr97zu/b0yj1kBsWhH"
			+ "nfqJnCg5AgMBAAECggEAMOceUF+jpbk/yb7ECwe4y8GVsSdCc7UhFnaQgzTkr14/DUepqH6DerqqXggzYotKg6Gp2eYdcWRF"
			+ "wzamQ8kR4bGVS6FisUdh0hu560w50Ypwl8KQeiFO00BClOBM8F3fNUgNp47NzzZude3/cO6/Tj0hR1pWp6U0bNjqiW83BGn5"
			+ "COW1Cb9OmWc/R42WxgXH2ykh0WSWkvgUpD2ZGPOMfn0JwLuayhApRWjZgyT2IhFFQ5R1l0RE72IOeUWxcJ3C5f7VYB0kEnAQ"
			+ "I4fs1qmxr9dM0H3OFGJSRHBiKeJCx0wmavXLjSA3TeFwC6XYMDd0zz374S7hR/dUJZ7fiL+gmQKBgQD/WuIP0i4togRyOhlV"
			+ "k3zZKuAhc+Ng+ZTfFo8wJQLSTBoxhyx/xoAJ/dvUP09LgMUuAak1vb9DqrnfHGoXcr2C3Nb4iMSc9LdGuWUcCPf7t0RgJOKm"
			+ "OxZeWThfiE62Wa3iXWTYD0AX5ZtZ+17tl6L+jUlkzU6Fn9PfIioQJDsXZQKBgQD0pP1Wk9aDAFkskcaC0mDGDG8PgIPg3B+R"
			+ "cU41BAQuNEDCqIIGDmYyL9N10MIbPISu+x860p2Hkzf473OZLO3RQPaix9uUXJxNQA6nNBvy5ZUGtiOSMzHba3t86cCz7dzR"
			+ "R59OjeqZ51YMPVlQTgZigGibMRtQVHPgWujbDabSRQKBgQCfD4aXYk3/gNeSK5ySUM/JGssIK37sbisMl6nTzIooYt1CErhm"
			+ "U0h4cNgZKuKC3pB0qvYzEqHsTZGAZ9uyBXgE5vlFUTRfrJPpixxvTSrjcfI2jWNdNpslZCAYafjV36DPy2tApqc++3g8obcs"
			+ "+nK+a1XXY4fQ9pDsggR/j4H7fQKBgC12l8nGEYAoyWmZ8Y0QMYG8f8ses+NOpOMvbjw18dzwQvSpwfgEJwO+lYp4cAoFthaa"
			+ "flQ9HZ87QZSWUyItEkjnzK21fF3W1AkbFV4HNgZumcI0iOm7b9F56Onuuqv1USrnJ3i+sNFHB1ug7v8YcOFPQaFNf+juuNYB"
			+ "rvI+WDkNAoGASD0UFG9/tDXrDbsje3enJEcU8x6gbOGeMxSJz+KJDk4Oj305jZP/zVb2LtKDEsR5Hf9fVaxB6NXetzUFrjHq"
			+ "h8+ZXjpnB7aQytfPUJMk7/9DkJyqAZJnRaprpYTll51Qzzj66SCiOpf3FXnMJdnawPXkunWep5e857fNJ1yG1cE=";
	/** Self-signed X.509 certificate of that key, base64. */
	private static final String CERTIFICATE = ""
			+ "MIIDJzCCAg+gAwIBAgIUZagljP0ERoHI1IwWidx4vm+N3c8wDQYJKoZIhvcNAQELBQAwIjEgMB4GA1UEAwwXR29vZ2xlIHNp"
			+ "Z24taW4gc3RhbmQtaW4wIBcNMjYxMjE3MTM1NDI5WhgPMjEyNjExMjMxMzU0MjlaMCIxIDAeBgNVBAMMF0dvb2dsZSBzaWdu"
			+ "LWluIHN0YW5kLWluMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA9AcyYxPfZY/QL4haZosmpwkaEM0gqI9SWyhv"
			+ "m4ajzCtH3jbteczLK9mzJ/XQUTepMzMWq6qmjPsowf5pNSHhboUNmZUDkfziGU+7rja8dwYnAfZHLejXrAKR18QT2yL9Zpoa"
			+ "hW7AcjqHTU4VPr02/y4ZaFz6R1ukxx5syt6M8ME8/Dt6xtKwjPXZA/hfbo9tRqs+EEt18rjO1wbuA/nEBxrly+2NEQWavHeM"
			+ "zcFVQWoDIXE5t6pn4j5oAJBUbBPWAd2d8gLgDnYZn8UmR6SrA7968qktFI7Rw23E9nWHI4JaglqFTiGhG4BBeIZqq/e87v29"
			+ "Mo9ZAbFoR536iZwoOQIDAQABo1MwUTAdBgNVHQ4EFgQU8YYKTkqFN2vMUHoU7jUfeTTf78QwHwYDVR0jBBgwFoAU8YYKTkqF"
			+ "N2vMUHoU7jUfeTTf78QwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAQEAo2RWAcmtc4UFFxPdBRG4LtZ2oDjs"
			+ "msoSH6+XhNKlfsM4gOac1NFdqluiFJFiHQIK7mvmfNutVm5oRrhXltHmmnJjyfe3uyDgRdEDxFRDFxoJhHoEa0RW8xtoOQ02"
			+ "v5Q25i+3HLWDUiIdXXYqjg7kVclI2ezMoQ87X4T5GGvFWqbM8je3vLPYydghi1EbapW0c8wVijBMdmQcMjZUSxS99zZ4w7vr"
			+ "4Rn2fnw3+62p1UoCxHM2Ob4DDwMvPtr4J90QlL3W4995Mk3mUba9v6ZsvHvHxHjrwNgtgE5+lXXB5vtOnx7uhJmGLn7gGLb0"
			+ "7FnsRuLcqPpIGKteYrDOwZOXdg==";

	private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

	private StandInKeys() {
	}

	/** A Google ID token for the account, issued to audience (the web client id). */
	public static String idToken(String sub, String email, String name, String audience) {
		JsonWebToken.Payload payload = claims(sub, email).setAudience(audience);
		payload.set("email_verified", true);
		if (name != null)
			payload.set("name", name);
		return sign(payload);
	}

	/** An OAuth2 access token of the account for the scopes (separated by spaces). */
	public static String accessToken(String sub, String email, String scopes) {
		return sign(claims(sub, email).set("scope", scopes));
	}

	/** The token's JWS when this key signed it and it has not expired; else null. */
	public static JsonWebSignature verify(String token) {
		try {
			JsonWebSignature jws = JsonWebSignature.parse(JSON, token);
			Long exp = jws.getPayload().getExpirationTimeSeconds();
			if (!jws.verifySignature(certificate().getPublicKey()) || exp == null
					|| exp <= System.currentTimeMillis() / 1000)
				return null;
			return jws;
		} catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	/** The certificate in PEM, as Google's certificate endpoint serves its own. */
	public static String certificatePem() {
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' })
				.encodeToString(Base64.getDecoder().decode(CERTIFICATE)) + "\n-----END CERTIFICATE-----\n";
	}

	private static JsonWebToken.Payload claims(String sub, String email) {
		long now = System.currentTimeMillis() / 1000;
		JsonWebToken.Payload payload = new JsonWebToken.Payload()
				.setIssuer(ISSUER)
				.setSubject(sub)
				.setIssuedAtTimeSeconds(now)
				.setExpirationTimeSeconds(now + LIFETIME);
		payload.set("email", email);
		return payload;
	}

	private static String sign(JsonWebToken.Payload payload) {
		JsonWebSignature.Header header = new JsonWebSignature.Header()
				.setAlgorithm("RS256")
				.setType("JWT")
				.setKeyId(KEY_ID);
		try {
			PrivateKey key = KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
			return JsonWebSignature.signUsingRsaSha256(key, JSON, header, payload);
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static X509Certificate certificate() throws GeneralSecurityException {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERTIFICATE)));
	}
}
