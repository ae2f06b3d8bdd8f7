/*
 * Walks a chain of HTML pages by parsing each page, picking one form per step, copying the form's
 * named inputs as parameters and submitting them to a target URL, then parsing the answer as the
 * next page. doClave chooses between two fixed step lists, depending on whether urlService
 * contains the proxy service provider address. It walks the chosen list in order and wraps the
 * last response code and body in a ClaveBean. Each FormRequestStep names the attribute and value
 * that identify its form, plus a selector that tells where the target URL is read.
 */
package es.gob.torlelor.dniedroid.net.http.clave;

import android.content.Context;

import es.gob.torlelor.dniedroid.net.http.HTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ClaveAuthentication {

    /**
     * Every exception that doClave throws itself starts its message with this prefix.
     */
    final public static String KNOWN_SEARCH_EXCEPTION	= ClaveAuthentication.class.getName() + ".Exception";

    /**
     * Sent as the Referer header on each request, but only when the caller passes no headers map.
     */
    public static String CLAVE_HEADER_REFERER = "https://pasarela.clave.gob.es/ ";

    /**
     * Holds the outcome of the last request doClave sent: its HTTP status and its raw body.
     */
    public static class ClaveBean {

        private byte[] response;
        private int responseCode;

        public byte[] getResponse() {
            return this.response;
        }

        public int getResponseCode() {
            return this.responseCode;
        }

        public String getStringResponse(Charset charset) {
            return new String(response, charset);
        }

		public String getStringResponse () {
			return new String(this.response, StandardCharsets.UTF_8);
		}

		/**
		 * Copies the array so later changes to the caller's array do not reach the bean;
		 * getResponse returns the internal copy itself. An answer without a body (null) is empty.
		 */
		private ClaveBean(int responseCode, byte[] response) {
            this.responseCode = responseCode;
            this.response = new byte[response == null ? 0 : response.length];
            if (response != null) System.arraycopy(response, 0, this.response, 0, response.length);
        }
    }

    /**
     * Passes a null headers map, so each request carries only the default Referer.
     */
    public static ClaveBean doClave(final String urlService, final String attributeNameForm, final String attributeValueForm, final SSLSocketFactory factory, final Context activity) throws Exception {
		return doClave(urlService, attributeNameForm, attributeValueForm, factory, activity, null);
	}

	public static ClaveBean doClave(final String urlService, final String attributeNameForm, final String attributeValueForm, final SSLSocketFactory factory, final Context activity, final Map<String, String> headers) throws Exception {
		{
			// Proxy service provider flow: the caller's form, then idpRedirect, then three
			// redirectForm pages. Here a page without the matching form skips that step instead of
			// failing.
			if (urlService.contains("https://pasarela.clave.gob.es/Proxy2/ServiceProvider")) {

				byte[] responseContent = null;
				// Taken from the first resolved action URL, used to complete relative ones
				String baseUrl = null;

				ToolBox.notNull(urlService, attributeNameForm, attributeValueForm, activity);

				int responseCode = HttpURLConnection.HTTP_OK;
				final List<FormRequestStep> stepList = new ArrayList<FormRequestStep>();
				stepList.add(new FormRequestStep(attributeNameForm, attributeValueForm, "own:action"));
				stepList.add(new FormRequestStep("name", "idpRedirect", "own:action"));

				stepList.add(new FormRequestStep("name", "redirectForm", "own:action"));

				stepList.add(new FormRequestStep("name", "redirectForm", "own:action"));

				stepList.add(new FormRequestStep("name", "redirectForm", "own:action"));

				String content = urlService;

				FormRequestStep requestStep;
				for (final Iterator<FormRequestStep> it = stepList.iterator(); it.hasNext(); ) {
					final Map<String, String> params = new HashMap<String, String>();
					requestStep = it.next();
					final Element form;
					String[] selector;
					String actionUrl = null;
					final HTTPClient httpClient;
					final Document doc = new HTMLParser(content, activity).getDocument();
					final Elements e = doc.getElementsByTag("form");
					// A page with no form at all aborts the whole flow, even in this branch where
					// a missing matching form only skips the step.
					if (e == null || e.size() == 0) throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Element 'form' search result not expected");
					form = getElement(e, requestStep.attributeName, requestStep.expectedValue);
					if (form != null) {
						// "own:action" splits into two parts, so the URL is the chosen form's own
						// action attribute. A three-part selector is
						// attribute:value:attributeToRead, searched across the whole document.
						selector = requestStep.selector.split(":");
						if (selector[0].equalsIgnoreCase("own")) {
							actionUrl = form.attr(selector[1]);
						}
						 else {
							actionUrl = doc.getElementsByAttributeValue(selector[0], selector[1]).attr(selector[2]);
						}
						// Relative actions get a prefix ending at the last slash. For example, a
						// service URL whose path is /a/b/c gives the prefix ending in /a/b/, and
						// the action next becomes that prefix plus next.
						if (!actionUrl.startsWith("http")) {
							// Before the first request, relative to the service's page
							actionUrl = (baseUrl != null ? baseUrl : urlService.substring(0, urlService.lastIndexOf("/") + 1)) + actionUrl;
						}

						final Elements inputElementsForm = form.getElementsByTag("input");
						String name;
						if (!inputElementsForm.isEmpty()) {
							for (final Element input : inputElementsForm) {
								name = input.attr("name");
								if (name != null && !name.isEmpty()) {
									// On the idpRedirect step, empty inputs are filled with AFIRMA
									// before being collected, so that value is what gets sent.
									if (requestStep.expectedValue.equalsIgnoreCase("idpRedirect")) {
										if (input.val().isEmpty()) {
											input.val("AFIRMA");
										}
									}
									// params is a HashMap, so when two inputs share a name, the
									// later one's value wins.
									params.put(name, input.val());
								}
							}

						}
					}
					if (actionUrl != null) {
						// Fixed once from the first action URL. All later relative actions resolve
						// against it, not against the page that held them.
						if (baseUrl == null) {
							baseUrl = actionUrl.substring(0, actionUrl.lastIndexOf("/") + 1);
						}
						httpClient = new HTTPClient(actionUrl, params);
						// A caller-supplied map replaces the defaults entirely, so it gets no
						// Referer unless it carries one itself.
						Map<String, String> requestHeaders = headers;
						if (requestHeaders == null) {
							requestHeaders = new HashMap<String, String>();
							requestHeaders.put("Referer", CLAVE_HEADER_REFERER);
						}
						responseContent = httpClient.getByteArrayResponse(factory, requestHeaders);
						responseCode = httpClient.getLastResponse();
						if (responseCode == HttpURLConnection.HTTP_OK) {
							content = new String(responseContent, StandardCharsets.UTF_8);
						} else {
							// A non-200 answer ends the walk, and the bean returns that code and
							// body.
							break;
						}
					} else {
						// No request is sent and content is unchanged, so the next step searches
						// the same page again.
						continue;
					}

				}

				// No step found its form, so no request was sent
				if (responseContent == null && responseCode == HttpURLConnection.HTTP_OK) {
					throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Can not build request. Form element not found.");
				}
				return new ClaveBean(responseCode, responseContent);
			}
			// Default flow: the caller's form, nationalRedirect, AuthenticateCitizen,
			// prepareResponseAfirma, then a final redirectForm whose target is the value of the
			// element with id redirectTo. A missing form here is an error.
			byte[] responseContent = null;

			ToolBox.notNull(urlService, attributeNameForm, attributeValueForm, activity);

			int responseCode = HttpURLConnection.HTTP_OK;
			final List<FormRequestStep> stepList = new ArrayList<FormRequestStep>();
			stepList.add(new FormRequestStep(attributeNameForm, attributeValueForm, "own:action"));
			stepList.add(new FormRequestStep("name", "nationalRedirect", "own:action"));
			stepList.add(new FormRequestStep("id", "AuthenticateCitizen", "own:action"));
			stepList.add(new FormRequestStep("id", "prepareResponseAfirma", "own:action"));
			stepList.add(new FormRequestStep("name", "redirectForm", "id:redirectTo:value"));
			String content = urlService;

			for (final Iterator<FormRequestStep> it = stepList.iterator(); it.hasNext(); ) {
				final Map<String, String> params = new HashMap<String, String>();
				final FormRequestStep step = it.next();
				Element form = null;
				String[] selector;
				String actionUrl;
				final HTTPClient httpClient;
				final Document doc = new HTMLParser(content, activity).getDocument();
				final Elements e = doc.getElementsByTag("form");
				if (e == null || e.size() == 0) throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Element 'form' search result not expected");
				// The first form in document order that either matches the step's attribute or
				// contains a SAMLResponse field is taken. Matching is checked first for each form.
				for (Element el : e) {
					if (el.attr(step.attributeName).equalsIgnoreCase(step.expectedValue)) {
						form = el;
						break;
					}
					// A form carrying the SAML response is the final redirect
					if (!el.getElementsByAttributeValue("name", "SAMLResponse").isEmpty()) {
						// Switching the selector marks this as the final request: the test after
						// sending ends the loop. The steps are built fresh on each call, so the
						// change does not outlive it.
						step.selector = "id:redirectTo:value";
						form = el;
						break;
					}
				}
				if (form != null) {
					selector = step.selector.split(":");
					if (selector[0].equalsIgnoreCase("own")) {
						actionUrl = form.attr(selector[1]);
					} else {
						actionUrl = doc.getElementsByAttributeValue(selector[0], selector[1]).attr(selector[2]);
					}
					// Only paths beginning with a slash get the gateway host; other relative URLs
					// are sent as they are.
					if (actionUrl.startsWith("/")) {
						actionUrl = "https://pasarela.clave.gob.es" + actionUrl;
					}
					final Elements inputElementsForm = form.getElementsByTag("input");
					String name;
					if (!inputElementsForm.isEmpty()) {
						for (final Element input : inputElementsForm) {
							name = input.attr("name");
							if (name != null && !name.isEmpty()) {
								params.put(name, input.val());
							}
						}

					}
				} else {
					throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Can not build request. Form element not found.");
				}

				httpClient = new HTTPClient(actionUrl, params);
				Map<String, String> requestHeaders = headers;
				if (requestHeaders == null) {
					requestHeaders = new HashMap<String, String>();
					requestHeaders.put("Referer", CLAVE_HEADER_REFERER);
				}
				responseContent = httpClient.getByteArrayResponse(factory, requestHeaders);
				responseCode = httpClient.getLastResponse();
				// The body becomes the next page only on 200 and only when this was not the final
				// redirect. Otherwise the loop stops and this response is returned.
				if (responseCode == HttpURLConnection.HTTP_OK && !step.selector.equalsIgnoreCase("id:redirectTo:value")) {
					content = new String(responseContent, StandardCharsets.UTF_8);
				} else {
					break;
				}
			}

			// Also reached after every step has run, carrying the last step's response.
			return new ClaveBean(responseCode, responseContent);
		}

    }

	/**
	 * Returns the first element whose attribute equals the value ignoring case, or null if none
	 * does. jsoup returns an empty string for a missing attribute, so such elements only match an
	 * empty value.
	 */
	private static Element getElement(final Elements e, final String attributeName, final String attributeValue) {

        Element foundElement = null;

        for (final Element el : e) {
            if (el.attr(attributeName).equalsIgnoreCase(attributeValue)) {
                foundElement = el;
                break;
            }
        }

    	return foundElement;
    }

    /**
     * One form to find and submit. selector is either own:attribute, read from the form itself, or
     * attribute:value:attributeToRead, read from elements of the whole page.
     */
    static class FormRequestStep {

        String attributeName;

        String expectedValue;

        String selector;

        FormRequestStep(final String pAttributeName, final String pExpectedValue, final String pSelector) {
            this.attributeName = pAttributeName;
            this.expectedValue = pExpectedValue;
            this.selector = pSelector;
        }
    }
}
