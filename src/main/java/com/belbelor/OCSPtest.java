package com.belbelor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Consulta OCSP del estado de un certificado.
 * <p>Pregunta al servicio OCSP indicado en la extensión Authority Information Access del propio
 * certificado y devuelve las respuestas individuales (GOOD, RevokedStatus o UnknownStatus).</p>
 */
public class OCSPtest {

	/** Tiempo máximo (ms) para conectar y para leer la respuesta del servicio OCSP. */
	private static final int TIMEOUT_MS = 15000;

	private OCSPtest() {
	}

	/**
	 * Consulta el estado de revocación de un certificado.
	 * @param cert Certificado a comprobar.
	 * @param issuer Certificado de la autoridad que lo emitió.
	 * @return Respuestas individuales del servicio OCSP.
	 * @throws Exception Sin URL OCSP en el certificado, error de comunicación o respuesta no satisfactoria.
	 */
	public static SingleResp[] checkCertificateStatus(X509Certificate cert, X509Certificate issuer) throws Exception {

		// Petición con el identificador del certificado (huellas SHA-1 del nombre y la clave del emisor + número de serie)
		DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
		CertificateID id = new CertificateID(sha1, new JcaX509CertificateHolder(issuer), cert.getSerialNumber());

		OCSPReqBuilder builder = new OCSPReqBuilder();
		builder.addRequest(id);
		OCSPReq request = builder.build();

		String ocspUrl = getOcspUrl(cert);
		if (ocspUrl == null) {
			throw new IOException("El certificado no indica servicio OCSP (Authority Information Access).");
		}

		OCSPResp response = new OCSPResp(post(ocspUrl, request.getEncoded()));
		if (response.getStatus() != OCSPResp.SUCCESSFUL) {
			throw new IOException("Respuesta OCSP no satisfactoria, estado " + response.getStatus());
		}

		BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
		if (basic == null) {
			throw new IOException("Respuesta OCSP sin contenido.");
		}
		return basic.getResponses();
	}

	/** URL del primer acceso OCSP de la extensión Authority Information Access, o null si no la hay. */
	private static String getOcspUrl(X509Certificate cert) throws IOException {
		byte[] ext = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
		if (ext == null) {
			return null;
		}
		ASN1Primitive value = JcaX509ExtensionUtils.parseExtensionValue(ext);
		AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(value);
		for (AccessDescription ad : aia.getAccessDescriptions()) {
			if (AccessDescription.id_ad_ocsp.equals(ad.getAccessMethod())
					&& ad.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
				return ad.getAccessLocation().getName().toString();
			}
		}
		return null;
	}

	/** Envía la petición por HTTP POST (application/ocsp-request) y devuelve el cuerpo de la respuesta. */
	private static byte[] post(String url, byte[] body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(TIMEOUT_MS);
			con.setReadTimeout(TIMEOUT_MS);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/ocsp-request");
			con.setRequestProperty("Accept", "application/ocsp-response");
			OutputStream os = con.getOutputStream();
			os.write(body);
			os.flush();
			os.close();

			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("Servicio OCSP " + url + " responde HTTP " + code);
			}
			InputStream is = con.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				baos.write(buf, 0, n);
			}
			is.close();
			return baos.toByteArray();
		} finally {
			con.disconnect();
		}
	}
}
