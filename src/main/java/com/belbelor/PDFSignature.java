package com.belbelor;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.TSAClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Firma PAdES (CMS separada) de un documento PDF.
 * <p>La clave privada se usa a través del proveedor JCA indicado por su nombre (el del DNIe cuando la
 * clave está en la tarjeta), así la operación de firma la hace quien guarda la clave.</p>
 */
public class PDFSignature {

	/** Nombre del campo de firma creado en el documento. */
	private static final String SIGNATURE_FIELD = "Firma";

	/**
	 * Firma el PDF <code>src</code> y escribe el resultado en <code>dest</code>.
	 * <p>La firma no tiene apariencia visible.</p>
	 * @param tsaClient Servicio de sellado de tiempo; <code>null</code> firma sin sello de tiempo.
	 * @param src Ruta del PDF a firmar.
	 * @param dest Ruta del PDF firmado.
	 * @param chain Cadena de certificados del firmante (el del firmante primero).
	 * @param pk Clave privada de firma.
	 * @param digestAlgorithm Algoritmo de huella, por ejemplo "SHA-1" o "SHA-256".
	 * @param provider Nombre del proveedor JCA registrado que firma con <code>pk</code>.
	 * @param subfilter Estándar de la firma (CMS o CADES).
	 * @param reason Motivo de la firma.
	 * @param location Lugar de la firma.
	 * @throws GeneralSecurityException Error en la operación criptográfica.
	 * @throws IOException Error al leer o escribir los ficheros.
	 * @throws DocumentException Error al componer el PDF firmado.
	 */
	public void sign(TSAClient tsaClient, String src, String dest, Certificate[] chain, PrivateKey pk,
			String digestAlgorithm, String provider, MakeSignature.CryptoStandard subfilter,
			String reason, String location) throws GeneralSecurityException, IOException, DocumentException {

		PdfReader reader = new PdfReader(src);
		FileOutputStream os = new FileOutputStream(dest);
		try {
			// '\0': se conserva la versión del PDF original
			PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0');

			PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
			appearance.setReason(reason);
			appearance.setLocation(location);

			appearance.setVisibleSignature(new Rectangle(0, 0, 0, 0), 1, SIGNATURE_FIELD);

			ExternalDigest digest = new BouncyCastleDigest();
			ExternalSignature signature = new PrivateKeySignature(pk, digestAlgorithm, provider);
			// Cierra el stamper y escribe el documento firmado
			MakeSignature.signDetached(appearance, digest, signature, chain, null, null, tsaClient, 0, subfilter);
		} finally {
			reader.close();
			os.close();
		}
	}
}
