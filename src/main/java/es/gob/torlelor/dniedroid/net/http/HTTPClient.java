package es.gob.torlelor.dniedroid.net.http;

import app.log.TagLogger;

import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>Class to get HTTP data.</p>
 */
public class HTTPClient
{
	/** Optional flag to show the connection details in the log system. */
	public static boolean ShowConnectionTrace;

	private String url; // The URL of the request
	private String method; // The HTTP method

	private Object requestBody = null;

	/**
	 * -1 means no response yet; getLastResponse and getResponseHeaders throw while it holds.
	 */
	private int responseCode = -1;
	private Map<String,List<String>> responseHeaders = null;

	private static TagLogger log = new TagLogger( "HTTPClient" );

	/**
	 * <p>Character set for the the server response, in case it can't be auto-detected in results headers.</p>
	 * <p>By default is set in UTF-8 and it is updated from the response Content-Type header when it declares a charset.</p>
	 */
	private Charset charset = StandardCharsets.UTF_8;

	/**
	 * <p>Create a HTTP client. The connection method by default it is a GET.</p>
	 * @param url URL to http connect to.
	 */
	public HTTPClient(String url)
	{
		this( url , "GET" );
	}

	/**
	 * <p>Gets an array of bites from the HTTP response.</p>
	 * @return Response data as byte array.
	 * @throws IOException If the response cannot be get.
	 */
	public byte[] getByteArrayResponse() throws IOException
	{
		// The cast picks the Map overload; a bare null would be ambiguous with the
		// SSLSocketFactory overload.
		return this.getByteArrayResponse( (Map<String,String>) null );
	}

	/**
	 * <p>Gets the last HTTP response code.</p>
	 * <p>This code can be updated using the available HTTP GET
	 * methods, like {@link HTTPClient#getStreamResponse()}</p>
	 * @return HTTP response code
	 * @throws IOException If no HTTP operation has been performed yet.
	 */
	public int getLastResponse() throws IOException
	{
		if ( this.responseCode != -1 )
			return this.responseCode;
		throw new IOException( "Must get HTTP response first!. See 'get[Stream | String | ByteArray]Response()' available methods." );
	}

	/**
	 * <p>Connects to the server and returns the HTTP response and close the connection.</p>
	 * @return HTTP response code
	 * @throws IOException If connections with the server fails.
	 */
	public int getResponse() throws IOException
	{
		// Runs the whole request only for its status code; the body stream is closed unread. There
		// is no stream when an error status comes without a body.
		final InputStream iS = this.getStreamResponse();
		if ( iS != null )
			iS.close();
		return this.responseCode;
	}

	/**
	 * <p>Gets HTTP response headers.</p>
	 * @return Response headers.
	 * @throws IOException If no response has been got yet.
	 */
	public Map<String,List<String>> getResponseHeaders() throws IOException
	{
		if ( this.responseCode != -1 )
			return this.responseHeaders;
		throw new IOException( "Must get HTTP response first!. See 'get[Stream | String | ByteArray]Response()' available methods." );
	}

	/**
	 * <p>Gets the {@linkplain InputStream} to read from HTTP response.</p>
	 * @return Response data as bite stream.
	 * @throws IOException If the response cannot be get.
	 */
	public InputStream getStreamResponse() throws IOException
	{
		return this.getStreamResponse( (Map<String,String>) null );
	}

	/**
	 * <p>Gets the default response as {@linkplain String}.</p>
	 * @return Reponse data as text.
	 * @throws IOException If the response cannot be get.
	 */
	public String getStringResponse() throws IOException
	{
		// The cast picks the Charset overload over the SSLSocketFactory and Map ones.
		return this.getStringResponse( (Charset) null );
	}

	/**
	 * <p>Creates a HTTP client with the given URL and method.</p>
	 * @param url URL to http connect to.
	 * @param method HTTP method to use. Only admitted GET or POST.
	 */
	public HTTPClient(String url, String method)
	{
		this.url = url;
		this.method = method;
	}

	/**
	 * <p>Gets a array of bites from the HTTP response as using GET or POST method.</p>
	 * @param customHeaders Custom connection headers to add in the connection.
	 * @return Response data as byte array.
	 * @throws IOException If the response cannot be get.
	 */
	public byte[] getByteArrayResponse( Map<String,String> customHeaders) throws IOException
	{
		return this.getByteArrayResponse(null,  customHeaders);
	}

	/**
	 * <p>Connects to the server and returns the {@linkplain InputStream}.</p>
	 * @param customHeaders Custom connection headers to add in the connection.
	 * @return InputStream Response data as bite stream.
	 * @throws IOException If connections with the server fails.
	 */
	public InputStream getStreamResponse( Map<String,String> customHeaders ) throws IOException
	{
		return this.getStreamResponse( null , customHeaders);
	}


	/**
	 * <p>Connects to the server and returns the HTTP response as {@linkplain String}
	 * (using the given charset, or the server charset if null).</p>
	 * @param charset Character set of the server response.
	 * @return HTTP response as text
	 * @throws IOException If connections with the server fails.
	 */
	public String getStringResponse( Charset charset ) throws IOException
	{
		return this.getStringResponse( null , null , charset );
	}

	/**
	 * <p>Gets a array of bites from the HTTP response as using GET or POST method.</p>
	 * @param socketFactory HTTPS security configuration.
	 * @return Response data as byte array.
	 * @throws IOException If the response cannot be get.
	 */
	public byte[] getByteArrayResponse(SSLSocketFactory socketFactory) throws IOException
	{
		return this.getByteArrayResponse( socketFactory, null);
	}

	/**
	 * <p>Connects to the server and returns the HTTP response and close the connection, using HTTPS.</p>
	 * @param socketFactory HTTPS security configuration.
	 * @return HTTP response code
	 * @throws IOException If connections with the server fails.
	 */
	public int getResponse(SSLSocketFactory socketFactory) throws IOException
	{
		final InputStream iS = this.getStreamResponse( socketFactory );
		if ( iS != null )
			iS.close();
		return this.responseCode;
	}

	/**
	 * <p>Connects to the server and returns the {@linkplain InputStream} using HTTPS.</p>
	 * @param socketFactory HTTPS security configuration.
	 * @return InputStream Response data as bite stream.
	 * @throws IOException If connections with the server fails.
	 */
	public InputStream getStreamResponse(SSLSocketFactory socketFactory) throws IOException
	{
		return this.getStreamResponse(socketFactory, null);
	}

	/**
	 * <p>Connects to the server and returns the HTTP response as {@linkplain String} (using the default server charset).</p>
	 * @param socketFactory HTTPS security configuration.
	 * @return HTTP response as text
	 * @throws IOException If connections with the server fails.
	 */
	public String getStringResponse(SSLSocketFactory socketFactory) throws IOException
	{
		return this.getStringResponse( socketFactory, null, null);
	}

	/**
	 * <p>Gets a array of bites from the HTTP response as using GET or POST method.</p>
	 * @param socketFactory HTTPS security configuration.
	 * @param customHeaders Custom connection headers to add in the connection.
	 * @return Response data as byte array.
	 * @throws IOException If the response cannot be get.
	 */
	public  byte[] getByteArrayResponse(SSLSocketFactory socketFactory,  Map<String,String> customHeaders) throws IOException
	{
		InputStream iS;
		// A null stream, meaning no input stream and no error body, gives a null result rather
		// than an exception.
		if ( ( iS = this.getStreamResponse( socketFactory, customHeaders ) ) != null )
			return ToolBox.streamToByteArray( iS);
		return null;
	}

	/**
	 * <p>Connects to the server and returns the {@linkplain InputStream}.</p>
	 * @param socketFactory HTTPS security configuration.
	 * @param customHeaders Custom connection headers to add in the connection.
	 * @return InputStream Response data as bite stream.
	 * @throws IOException If connections with the server fails.
	 */
	public InputStream getStreamResponse( SSLSocketFactory socketFactory , Map<String,String> customHeaders ) throws IOException
	{
		// An https URL gives an HttpsURLConnection, an http URL a plain HttpURLConnection.
		HttpURLConnection urlConn = (HttpURLConnection) new URL(this.url).openConnection();
		// Only GET and POST are accepted, in any case. Anything else throws
		// IllegalArgumentException before a request is sent, since openConnection does not
		// connect.
		if ( this.method.equalsIgnoreCase("get") || this.method.equalsIgnoreCase("post") )
			urlConn.setRequestMethod( this.method.toUpperCase() );
		else
			throw new IllegalArgumentException( "Invalid method '" + this.method + "'." );

		// A null factory keeps the connection's default SSL configuration. A factory needs an
		// https URL.
		if ( socketFactory != null )
			( (HttpsURLConnection) urlConn ).setSSLSocketFactory( socketFactory );

		// Headers must be set before getOutputStream below, because opening the output stream
		// connects, and request properties cannot be changed after that.
		if ( customHeaders != null )
		{
			for ( Map.Entry<String,String> header : customHeaders.entrySet() )
				urlConn.setRequestProperty( header.getKey() , header.getValue() );
		}

		// Write the request body
		if ( this.requestBody != null )
		{
			// Output must be enabled before getOutputStream, or the body cannot be written.
			urlConn.setDoOutput( true );
			if ( this.requestBody instanceof Map<?,?> )
			{
				// The unchecked cast relies on the Map constructor, the only place a Map body is
				// set, which takes Map<String,String>.
				ToolBox.writePostDataToStream( urlConn.getOutputStream() , (Map<String,String>) this.requestBody );
			}

			else if ( this.requestBody instanceof MultipartData )
			{
				// Set headers
				urlConn.setRequestProperty("Content-Type", ( (MultipartData) this.requestBody ).getContentTypeProperty() );

				// getOutputStream connects, so the multipart Content-Type with its boundary must
				// already be set above. finishData appends the closing delimiter and returns the
				// whole body.
				OutputStream oS = urlConn.getOutputStream();
				oS.write( ( (MultipartData) this.requestBody ).finishData() );
				oS.flush();
				oS.close();
			}
		}

		// Recover the response code and the body

		try
		{
			// This call sends the request and reads the status line. If it throws, the error is
			// logged and thrown to the caller.
			this.responseCode = urlConn.getResponseCode();

			// Now, get the response headers and try to guess the charset in case it is set
			this.responseHeaders = urlConn.getHeaderFields();
			// The charset field is only overwritten when a header declares one, so otherwise the
			// value from an earlier response on this instance, or UTF-8, stays. If several
			// Content-Type values carry a charset, the last one wins.
			if ( !this.responseHeaders.isEmpty() )
			{
				List<String> charsetHeaders = this.responseHeaders.get( "Content-Type" );
				if ( charsetHeaders != null && !charsetHeaders.isEmpty() )
				{
					for ( String contentType : charsetHeaders )
						if ( contentType.toLowerCase().contains( "charset=" ) )
						{
							// Example: "text/html; charset=ISO-8859-1" gives cs =
							// "charset=ISO-8859-1". Skipping the 8 characters of "charset=" up to
							// the next ';' or the end yields "ISO-8859-1". An unknown name makes
							// Charset.forName throw an unchecked exception, which the IOException
							// handler does not catch.
							final String cs = contentType.substring( contentType.toLowerCase().indexOf( "charset=" ) );
							int charsetEndIndex = cs.indexOf(";");
							if ( charsetEndIndex == -1 )
								charsetEndIndex = cs.length();
							this.charset = Charset.forName( cs.substring( 8 , charsetEndIndex ) );
						}
				}
			}
		}
		catch ( IOException ioe )
		{
			log.error( "Connection response cannot be recovered." + ioe.getMessage() );
			throw ioe;
		}

		// Show in log a summary of the connection
		if ( HTTPClient.ShowConnectionTrace )
		{
			// Codes not listed below leave the parentheses empty, e.g. "HTTP response code 418()
			// from ...".
			String logMsg = "HTTP response code " + this.responseCode + "(";
			switch ( this.responseCode )
			{
			case HttpURLConnection.HTTP_OK:
				logMsg += "OK";
				break;
			case HttpURLConnection.HTTP_BAD_GATEWAY:
				logMsg += "BAD_GATEWAY";
				break;
			case HttpURLConnection.HTTP_BAD_METHOD:
				logMsg += "BAD_METHOD";
				break;
			case HttpURLConnection.HTTP_BAD_REQUEST:
				logMsg += "BAD_REQUEST";
				break;
			case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
				logMsg += "CLIENT_TIMEOUT";
				break;
			case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
				logMsg += "NOT_ACCEPTABLE";
				break;
			case HttpURLConnection.HTTP_NOT_FOUND:
				logMsg += "NOT_FOUND";
				break;
			case HttpURLConnection.HTTP_CONFLICT:
				logMsg += "CONFLICT";
				break;
			case HttpURLConnection.HTTP_CREATED:
				logMsg += "CREATED";
				break;
			case HttpURLConnection.HTTP_ACCEPTED:
				logMsg += "ACCEPTED";
				break;
			case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
				logMsg += "NOT_AUTHORITATIVE";
				break;
			case HttpURLConnection.HTTP_NO_CONTENT:
				logMsg += "NO_CONTENT";
				break;
			case HttpURLConnection.HTTP_RESET:
				logMsg += "RESET";
				break;
			case HttpURLConnection.HTTP_PARTIAL:
				logMsg += "PARTIAL";
				break;
			case HttpURLConnection.HTTP_MULT_CHOICE:
				logMsg += "MULT_CHOICE";
				break;
			case HttpURLConnection.HTTP_MOVED_PERM:
				logMsg += "MOVED_PERM";
				break;
			case HttpURLConnection.HTTP_MOVED_TEMP:
				logMsg += "MOVED_TEMP";
				break;
			case HttpURLConnection.HTTP_SEE_OTHER:
				logMsg += "SEE_OTHER";
				break;
			case HttpURLConnection.HTTP_NOT_MODIFIED:
				logMsg += "NOT_MODIFIED";
				break;
			case HttpURLConnection.HTTP_USE_PROXY:
				logMsg += "USE_PROXY";
				break;
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				logMsg += "UNAUTHORIZED";
				break;
			case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
				logMsg += "PAYMENT_REQUIRED";
				break;
			case HttpURLConnection.HTTP_FORBIDDEN:
				logMsg += "FORBIDDEN";
				break;
			case HttpURLConnection.HTTP_PROXY_AUTH:
				logMsg += "PROXY_AUTH";
				break;
			case HttpURLConnection.HTTP_GONE:
				logMsg += "GONE";
				break;
			case HttpURLConnection.HTTP_LENGTH_REQUIRED:
				logMsg += "LENGTH_REQUIRED";
				break;
			case HttpURLConnection.HTTP_PRECON_FAILED:
				logMsg += "PRECON_FAILED";
				break;
			case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
				logMsg += "ENTITY_TOO_LARGE";
				break;
			case HttpURLConnection.HTTP_REQ_TOO_LONG:
				logMsg += "REQ_TOO_LONG";
				break;
			case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
				logMsg += "HTTP_UNSUPPORTED_TYPE";
				break;
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
				logMsg += "INTERNAL_ERROR";
				break;
			case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
				logMsg += "NOT_IMPLEMENTED";
				break;
			case HttpURLConnection.HTTP_UNAVAILABLE:
				logMsg += "UNAVAILABLE";
				break;
			case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
				logMsg += "GATEWAY_TIMEOUT";
				break;
			case HttpURLConnection.HTTP_VERSION:
				logMsg += "VERSION";
				break;
			default:
				break;
			}
			logMsg += ") from " + this.url + ".";
			// Only 200 is logged as information; every other code, including other 2xx, is logged
			// as a warning.
			if ( this.responseCode == HttpURLConnection.HTTP_OK )
				log.information( logMsg );
			else
				log.warning( logMsg );
		}

		// Return the input stream
		InputStream iS = null;
		try
		{
			// getInputStream throws for error statuses, so the error stream is returned instead.
			// That can be null when there is no error body, which makes the byte and string
			// variants return null.
			iS = urlConn.getInputStream();
		}
		catch ( IOException ioe )
		{
			log.error( "InputStream response cannot be recovered. InputStream error is returned. " + ioe.getMessage() );
		}

		return iS == null ? urlConn.getErrorStream() : iS;
	}

	/**
	 * <p>Gets the HTTP response body as {@linkplain String} as using GET or POST method (using subjacent charset server connection).</p>
	 * @param customHeaders Custom connection headers to add in the connection.
	 * @return Reponse data as text.
	 * @throws IOException If the response cannot be get.
	 */
	public  String getStringResponse(Map<String,String> customHeaders) throws IOException
	{
		return this.getStringResponse( null , customHeaders, null);
	}

	/**
	 * <p>Connects to the server and returns the HTTP response and close the connection.</p>
	 * @param customHeaders Custom connection headers to add to the connection.
	 * @return HTTP response code
	 * @throws IOException If connections with the server fails.
	 */
	public int getResponse(Map<String,String> customHeaders) throws IOException
	{
		final InputStream iS = this.getStreamResponse( customHeaders );
		if ( iS != null )
			iS.close();
		return this.responseCode;
	}

	/**
	 * <p>Connects to the server and returns the HTTP response as {@linkplain String}, using HTTPS.</p>
	 * @param socketFactory HTTPS security configuration.
	 * @param charset Character set of the server response.
	 * @return HTTP response as text
	 * @throws IOException If connections with the server fails.
	 */
	public String getStringResponse( SSLSocketFactory socketFactory, Charset charset) throws IOException
	{
		return this.getStringResponse( socketFactory, null, charset);
	}

	/**
	 * <p>Connects to the server and returns the HTTP response as {@linkplain String}
	 * (using the given charset, or the server charset if null).</p>
	 * @param customHeaders Custom connection headers to add in the connection.
	 * @param charset Character set of the server response.
	 * @return HTTP response as text
	 * @throws IOException If connections with the server fails.
	 */
	public String getStringResponse(Map<String,String> customHeaders, Charset charset) throws IOException
	{
		return this.getStringResponse( null, customHeaders, charset);
	}

	/**
	 * <p>Connects to the server and returns the HTTP response and close the connection, using HTTPS.</p>
	 * @param socketFactory HTTPS security configuration.
	 * @param customHeaders Custom connection headers to add in the connection.
	 * @return HTTP response code
	 * @throws IOException If connections with the server fails.
	 */
	public int getResponse(SSLSocketFactory socketFactory, Map<String,String> customHeaders) throws IOException
	{
		final InputStream iS = this.getStreamResponse( socketFactory, customHeaders );
		if ( iS != null )
			iS.close();
		return this.responseCode;
	}

	/**
	 * <p>Connects to the server and returns the HTTP response as {@linkplain String} (using the default server charset).</p>
	 * @param socketFactory HTTPS security configuration.
	 * @param customHeaders Custom connection headers to add in the connection.
	 * @return HTTP response as text
	 * @throws IOException If connections with the server fails.
	 */
	public String getStringResponse(SSLSocketFactory socketFactory, Map<String,String> customHeaders) throws IOException
	{
		return this.getStringResponse( socketFactory, customHeaders, null);
	}

	/**
	 * <p>Connects to the server and returns the HTTP response as {@linkplain String} with a specific charset.</p>
	 * @param socketFactory HTTPS security configuration.
	 * @param customHeaders Custom connection headers to add in the connection.
	 * @param charset Character set of the server response.
	 * @return HTTP response as text
	 * @throws IOException If connections with the server fails.
	 */
	public String getStringResponse(SSLSocketFactory socketFactory, Map<String,String> customHeaders, Charset charset) throws IOException
	{
		InputStream iS;
		if ( ( iS = this.getStreamResponse( socketFactory, customHeaders ) ) != null )
			return ToolBox.streamToString( iS , charset == null ? this.charset : charset );
		return null;
	}

	/**
	 * <p>Creates a HTTP client using the POST method. Null or empty data
	 * is not sent.</p>
	 * @param url URL to retrieve data from.
	 * @param data Data to send. The HTTP will be POST.
	 */
	public HTTPClient(String url, Map<String,String> data)
	{
		this.url = url;
		this.method = "POST";
		// Both null and an empty map leave requestBody null, so the POST is sent without a body.
		this.requestBody = data == null ? data : data.isEmpty() ? null : data;
	}

	/**
	 * <p>Constructor with MultipartData data.</p>
	 * @param url URL to retrieve data from.
	 * @param multipartData Multipart data to send.
	 */
	public HTTPClient(String url, MultipartData multipartData)
	{
		this.url = url;
		this.method = "POST";
		// A null multipartData likewise sends the POST without a body.
		this.requestBody = multipartData;
	}
}
