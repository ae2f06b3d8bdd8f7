package es.gob.torlelor.dniedroid.net.tool;

import android.content.Context;

import es.gob.torlelor.dniedroid.net.http.HTTPClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/** Analizador de páginas HTML.
 * <p>Recibe la dirección de una página (que descarga) o su propio código HTML, y entrega el documento
 * <i>jsoup</i> resultante.</p>
 */
public class HTMLParser {

	/** Documento analizado. */
	private final Document document;

	/** Analiza una página dada por su URL o por su contenido HTML.
	 * <p>Si <code>pContent</code> es una dirección <i>http(s)</i> la página se descarga con {@link HTTPClient}
	 * (GET) y los enlaces relativos se resuelven contra ella; si no, se analiza como código HTML.</p>
	 * @param pContent
	 * URL de la página o código HTML.
	 * @param pContext
	 * Contexto de la aplicación.
	 * @throws IOException
	 * No se ha podido descargar la página.
	 */
	public HTMLParser(final String pContent, final Context pContext) throws IOException {
		ToolBox.notNull(pContent, pContext);

		final String content = pContent.trim();
		if (content.regionMatches(true, 0, "https://", 0, 8) || content.regionMatches(true, 0, "http://", 0, 7)) {
			// Se leen los bytes (no ToolBox.streamToString, que quita los saltos de línea que separan
			// atributos); jsoup toma el charset de la propia página y, si no lo indica, UTF-8.
			final byte[] html = new HTTPClient(content).getByteArrayResponse();
			if (html == null) {
				throw new IOException("No content from " + content);
			}
			this.document = Jsoup.parse(new ByteArrayInputStream(html), null, content);
		}
		else {
			this.document = Jsoup.parse(content);
		}
	}

	/** Devuelve el documento analizado.
	 * @return Documento <i>jsoup</i> de la página.
	 */
	public Document getDocument() {
		return this.document;
	}
}
