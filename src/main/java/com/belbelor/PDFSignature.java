package com.belbelor;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;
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
	 * <p>Si en el documento aparece el rótulo de firma ({@link AppUtils.PDFUtil#DATOSFIRMA}), la firma
	 * se hace visible en el hueco que queda debajo; si no, la firma no tiene apariencia visible.</p>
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

			SignatureArea area = findSignatureArea(reader);
			if (area != null) {
				appearance.setVisibleSignature(area.rect, area.page, SIGNATURE_FIELD);
			} else {
				appearance.setVisibleSignature(new Rectangle(0, 0, 0, 0), 1, SIGNATURE_FIELD);
			}

			ExternalDigest digest = new BouncyCastleDigest();
			ExternalSignature signature = new PrivateKeySignature(pk, digestAlgorithm, provider);
			// Cierra el stamper y escribe el documento firmado
			MakeSignature.signDetached(appearance, digest, signature, chain, null, null, tsaClient, 0, subfilter);
		} finally {
			reader.close();
			os.close();
		}
	}

	/** Página y rectángulo de la firma visible. */
	private static class SignatureArea {
		int page;
		Rectangle rect;
	}

	/**
	 * Busca el rótulo de firma del documento y devuelve el hueco que queda debajo de él, o
	 * <code>null</code> si el rótulo no aparece.
	 */
	private static SignatureArea findSignatureArea(PdfReader reader) throws IOException {
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			final Vector[] found = new Vector[1];
			parser.processContent(page, new RenderListener() {
				@Override
				public void renderText(TextRenderInfo info) {
					if (found[0] == null && info.getText() != null && info.getText().contains(AppUtils.PDFUtil.DATOSFIRMA)) {
						found[0] = info.getBaseline().getStartPoint();
					}
				}
				@Override
				public void beginTextBlock() { }
				@Override
				public void endTextBlock() { }
				@Override
				public void renderImage(ImageRenderInfo info) { }
			});
			if (found[0] != null) {
				float x = found[0].get(Vector.I1);
				float y = found[0].get(Vector.I2);
				float bottom = reader.getPageSize(page).getBottom();
				SignatureArea area = new SignatureArea();
				area.page = page;
				// Hueco bajo el rótulo: 250 x 90 puntos, sin salir de la página
				area.rect = new Rectangle(x, Math.max(bottom + 5, y - 95), x + 250, Math.max(bottom + 50, y - 5));
				return area;
			}
		}
		return null;
	}
}
