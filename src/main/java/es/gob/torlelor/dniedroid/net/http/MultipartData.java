package es.gob.torlelor.dniedroid.net.http;

import android.content.Context;
import android.net.Uri;

import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * <p>Class to manage data when using multiform data submit.</p>
 */
public class MultipartData
{
	private String boundary;
	private ByteArrayOutputStream buffer;
	private Charset charset;

	/**
	 * <p>Build a new MultipartData instance with default UTF-8 charset and random string delimiter.</p>
	 */
	public MultipartData()
	{
		this( StandardCharsets.UTF_8 , null );
	}

	/**
	 * <p>Build a new MultipartData instance with specified charset and random string delimiter.</p>
	 * @param charset Multipart data charset.
	 */
	public MultipartData(Charset charset)
	{
		this( charset , null );
	}

	/**
	 * <p>Build a new MultipartData instance with specified charset and boundary.</p>
	 * @param charset Multipart data charset.
	 * @param boundary Multipart data boundary.
	 */
	public MultipartData(Charset charset , String boundary)
	{
		// The default boundary is a run of dashes plus the first nine characters of a random UUID,
		// i.e. eight hex digits and a hyphen, e.g. "...-----1b4e28ba-".
		this.boundary = boundary == null ? "---------------------------" + UUID.randomUUID().toString().substring( 0 , 9 ) : boundary;
		this.buffer = new ByteArrayOutputStream();
		this.charset = charset;
	}

	/**
	 * <p>Adds a part with a file content.</p>
	 * @param fieldName Key for the field.
	 * @param f File to upload.
	 * @throws IOException If the file cannot be read.
	 */
	public void addPart( String fieldName , File f ) throws IOException
	{
		ToolBox.notNull( fieldName , f );

		this.buffer.write( ( "--" + this.boundary + "\r\n" ).getBytes( this.charset ) );
		// File parts get no Content-Type line; the Uri overload adds one guessed from the name.
		this.buffer.write( ( "Content-Disposition: form-data; name=\"" + fieldName + "\";filename=\"" + f.getName() + "\"\r\n" ).getBytes( this.charset ) );
		// The blank line separates a part's headers from its content.
		this.buffer.write( "\r\n".getBytes( this.charset ) );
		FileInputStream fS = new FileInputStream( f );
		this.buffer.write( ToolBox.streamToByteArray( fS ) );
		this.buffer.write( "\r\n".getBytes( this.charset ) );
	}

	/**
	 * <p>Adds a part with a file content.</p>
	 * @param fieldName Field name.
	 * @param fileUri File Uri.
	 * @param context Context.
	 * @throws IOException If the file cannot be read.
	 */
	public void addPart( String fieldName , Uri fileUri, Context context ) throws IOException
	{
		ToolBox.notNull( fieldName , fileUri , context );

		// The decoded last segment can still contain '/'. For example, a segment
		// "primary:Docs/a.pdf" becomes the file name "a.pdf".
		final String pathFile = fileUri.getLastPathSegment();
		String fileName = pathFile;
		if ( pathFile != null && pathFile.contains( "/" ) )
			fileName = pathFile.substring( pathFile.lastIndexOf( '/' ) + 1 );

		this.buffer.write( ( "--" + this.boundary + "\r\n").getBytes( this.charset ) );
		this.buffer.write( ( "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"\r\n").getBytes( this.charset ) );
		// The type is guessed only from the file name's extension; without a known one, the generic
		// binary type.
		final String contentType = URLConnection.guessContentTypeFromName( fileName );
		this.buffer.write( ( "Content-Type: " + ( contentType != null ? contentType : "application/octet-stream" ) + "\r\n").getBytes( this.charset ) );
		this.buffer.write( "\r\n".getBytes( this.charset ) );

		// usamos el contentResolver para leer el archivo
	    this.buffer.write( ToolBox.streamToByteArray( context.getContentResolver().openInputStream( fileUri ) ) );
		this.buffer.write( "\r\n".getBytes( this.charset ) );
	}

	/**
	 * <p>Adds a part with a string value.</p>
	 * @param fieldName Field name.
	 * @param fieldValue Field value.
	 * @throws IOException If can't write data.
	 */
	public void addPart( String fieldName , String fieldValue ) throws IOException
	{
		ToolBox.notNull( fieldName , fieldValue );

		this.buffer.write( ( "--" + this.boundary + "\r\n").getBytes( this.charset ) );
		this.buffer.write( ( "Content-Disposition: form-data; name=\"" + fieldName + "\"\r\n").getBytes( this.charset ) );
		this.buffer.write( "\r\n".getBytes( this.charset ) );
		this.buffer.write( fieldValue.getBytes( this.charset ) );
		this.buffer.write( "\r\n".getBytes( this.charset ) );
	}

	/**
	 * <p>Finishes the multipart data.</p>
	 * @return Final byte array data.
	 * @throws IOException If the data cannot be correctly finished
	 */
	public byte[] finishData() throws IOException
	{
		// Each call appends the terminator again, so call it once, after the last addPart.
		this.buffer.write( ( "--" + this.boundary + "--\r\n").getBytes( this.charset ) );
		this.buffer.flush();
		this.buffer.close();
		return this.buffer.toByteArray();
	}

	/**
	 * <p>Method to obtain the multipart/form-data boundary.</p>
	 * @return Boundary string.
	 */
	public String getBoundary() {
		return this.boundary;
	}

	/**
	 * <p>Method to obtain the multipart/form-data Content-Type value.</p>
	 * @return Content-Type header value.
	 */
	public String getContentTypeProperty() {
		// This header must carry the same boundary that separates the parts in the body.
		return "multipart/form-data; boundary=" + this.boundary;
	}
}
