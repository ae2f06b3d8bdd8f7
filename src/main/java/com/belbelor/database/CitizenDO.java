package com.belbelor.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import de.lormevex.androsmex.mrtd.DG1_Dnie;

/**
 * Clase con toda la informacion que vamos a guardar en la base de datos.
 */
public class CitizenDO implements Parcelable
{
	// Indice del objeto.
	private int   col_index;
	// Numero del documento 
	private String col_docNumber;
	// Fecha.
	private String col_date;
	// Tipo de documento.
	private String col_docType;
	// Bytes del selfie.
	private byte[] col_selfie;			
	// Latitud de donde se creo el fichero PDF.
	private double col_latitude;
	// Longitud de donde se creo el fichero PDF.
	private double col_longitude;
	// Ciudad donde se creo el fichero PDF.
	private String col_city;
	// Bytes del fichero DG1.
	private byte[] col_dg1;
	// Bytes del fichero DG2.
	private byte[] col_dg2;
	// Bytes del fichero DG11.
	private byte[] col_dg11;
	// Bytes del fichero DG13.
	private byte[] col_dg13;	
	//Nombre del fichero pdf
	private String col_pdfFileName;   
	// Flag para saber si se envio o no.
	private int col_enviado;
	
	/**
	 * Constructor de la clase.
	 */
	public CitizenDO( int    col_index
		            , double col_latitude
		            , double col_longitude
		            , String col_city
		            , String col_date
					, String col_docNumber
		            , String col_docType
		            , byte[] col_dg1
		            , byte[] col_dg2
		            , byte[] col_dg11
		            , byte[] col_dg13
		            , byte[] col_selfie
		            , String col_pdfFileName
		            , int    col_enviado)
	{
		// Inicializamos los atributos.
		this.col_index      =    col_index;
		// Date, document number and type must be non-null, since trim() on null throws
		// NullPointerException. The remaining strings and arrays are stored as given, without
		// copying.
		this.col_date       = 	 col_date.trim();
		this.col_docNumber  =    col_docNumber.trim();
		this.col_docType    =    col_docType.trim(); 	
		this.col_latitude   = col_latitude;
		this.col_longitude  = col_longitude;
		this.col_city       =    col_city;
		// The byte arrays are shared by reference with the caller and with the getters, so later
		// changes to them are visible through this object.
		this.col_dg1        = col_dg1;
		this.col_dg2        = col_dg2;	
		this.col_dg11       =    col_dg11;
		this.col_dg13       = col_dg13;
		this.col_selfie     =    col_selfie;
		this.col_pdfFileName =   col_pdfFileName;
		this.col_enviado    =    col_enviado;
	} // Fin del constructor.
	/**
	 * Obtiene el indice del objeto.
	 * @return Indice del objeto.
	 */
	public int getIndex() { return this.col_index; }
	/**
	 * Obtiene el numero del documento.
	 * @return Numero del documento.
	 */
	public String getDocNumber() { return this.col_docNumber; }
	/**
	 * Obtiene la fecha de creación del documento.
	 * @return fecha de creación del documento.
	 */
	public String getDate() { return this.col_date; }
	/**
	 * Obtiene el tipo de documento.
	 * @return Tipo de documento.
	 */
	public String getDocType() { return this.col_docType; }
	/**
	 * Devuelve la localización desde donde se generó el pdf
	 * @return LatLng localización
	 */
	public LatLng getLocation() {
		// A new LatLng is built on each call. LatLng clamps latitude to [-90, 90] and wraps
		// longitude, so 190 becomes -170.
		return new LatLng(this.col_latitude, this.col_longitude);
	}

	public String getCity() { return this.col_city; }
	/**
	 * Obtiene los bytes del DG1 del documento.
	 * @return Array con bytes del fichero DG1.
	 */	
	public byte[]   getDG1()          { return this.col_dg1;         }
	/**
	 * Obtiene los bytes del DG2 del documento.
	 * @return Array con bytes del fichero DG2.
	 */
	public byte[]   getDG2()          { return this.col_dg2;         }
	/**
	 * Obtiene los bytes del DG11 del documento.
	 * @return Array con bytes del fichero DG11.
	 */
	public byte[]   getDG11()          { return this.col_dg11;        }
	/**
	 * Obtiene los bytes del DG13 del documento.
	 * @return Array con bytes del fichero DG13.
	 */
	public byte[]   getDG13()         { return this.col_dg13;        }

	public byte[] getSELFIE() {return this.col_selfie; }	
	
	public String getPdfFileName() {return this.col_pdfFileName; }
	/**Obtiene el estado "enviado"
	 * 
	 * @return enviado indica si fue enviado o no
	 */
	public int getEnviado() {return this.col_enviado; }
	/**define el estado "Enviado"
	 * 
	 */
	
	public void setEnviado(int enviado) {this.col_enviado=enviado;}
	/**
	 * Muestra todos los datos del objeto.
	 */
	public String toString()
	{
		// Constructs a DG1_Dnie from the stored DG1 bytes on every call, so even a log line does
		// that work.
		return ("[" + this.col_index + "]: DOC Number: " + this.col_docNumber +
				 " (" + this.col_docType + ")" + ": "
				 + (new DG1_Dnie(getDG1())).toString()
				 + ", Enviado:" + this.col_enviado);	
	} // toString
	
	/**
	 * Indica si dos objetos son iguales o no.
	 */
	public boolean equals(Object o)
	{
		if ( o == null )
		{
			return false;
		} // Fin del if.
		if ( !o.getClass().equals(this.getClass()) )
		{
			return false;
		} // Fin del if.
		if ( o == this )
		{
			return true;	
		} // Fin del if.
		// Obtenemos el objeto.
		CitizenDO aux = (CitizenDO) o;
		// Equality uses only the date string. Records with different document numbers but the same
		// date compare equal.
		return this.col_date.equals(aux.col_date);
	} // equals
	
	/**
	 * Describe el contenido.
	 */
	public int describeContents()
	{
		return 0;
	} // describeContents

	/**
	 * Escribe en el parcel los datos del documento.
	 */
	public void writeToParcel(Parcel parcel, int flags)
	{
		// The write order differs from the public constructor's argument order: city comes before
		// latitude and longitude. The Parcel constructor must follow this order. A null byte array
		// is written with length -1 and is read back as null.
		parcel.writeInt   ( this.col_index );
		parcel.writeString(this.col_date );
		parcel.writeString(this.col_docNumber);
		parcel.writeString(this.col_docType);
		parcel.writeString(this.col_city);
		parcel.writeDouble(this.col_latitude);
		parcel.writeDouble(this.col_longitude);
		parcel.writeByteArray(this.col_dg1);
		parcel.writeByteArray(this.col_dg2);
		parcel.writeByteArray(this.col_dg11);
		parcel.writeByteArray(this.col_dg13);
		parcel.writeByteArray(this.col_selfie);
		parcel.writeString(this.col_pdfFileName);
		parcel.writeInt(this.col_enviado);
		
	} // writeToParcel

	/**
	 * Creador para el gestor de parcels.
	 */
	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator<CitizenDO > CREATOR =
			(Parcelable.Creator<CitizenDO>) new Parcelable.Creator() {

		/**
		 * Crea un documento desde el parcel. 
		 */
		public CitizenDO createFromParcel(Parcel parcel)
		{
			// Delegates to the private Parcel constructor, which skips the trim() calls and their
			// null checks.
			return new CitizenDO(parcel);
		} // createFromParcel

		/**
		 * Crea un nuevo array de documentos.
		 */
		public CitizenDO[] newArray(int size)
		{
			return new CitizenDO[size];
		} // newArray
		
	}; // CREATOR
	
	/**
	 * Constructor de la clase cuando se usan parceles.
	 * @param parcel Objeto parcel.
	 */
	private CitizenDO(Parcel parcel)
	{
		// Must mirror writeToParcel field for field. Swapping two reads of the same type, such as
		// dg1 and dg2, would silently exchange their contents instead of failing.
		this.col_index        = parcel.readInt();
		this.col_date         = parcel.readString();
		this.col_docNumber    = parcel.readString();
		this.col_docType      = parcel.readString();
		this.col_city         = parcel.readString();
		this.col_latitude     = parcel.readDouble();
		this.col_longitude    = parcel.readDouble();
		this.col_dg1          = parcel.createByteArray();
		this.col_dg2          = parcel.createByteArray();
		this.col_dg11         = parcel.createByteArray();
		this.col_dg13         = parcel.createByteArray();
		this.col_selfie       = parcel.createByteArray();
		this.col_pdfFileName  = parcel.readString();
		this.col_enviado      = parcel.readInt();
		
	} // Fin del constructor.

}
