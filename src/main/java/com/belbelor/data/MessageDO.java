package com.belbelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Objeto que contendra toda la informacion de un mensaje.
 */
public class MessageDO implements Parcelable
{

	// Atributos del objeto.
	private String  msgDate;
	private String  msgTitle;
	private String  msgText;
	private String  msgID;
	/**
	 * A one-element array so the flag can travel through writeBooleanArray and readBooleanArray.
	 * The reader requires the same length, 1, on both sides.
	 */
	private boolean[] msgIsNew = new boolean[1];
	
	/**
	 * Constructor de la clase.
	 * @param msgId    Id del mensaje (instante en milisegundos).
	 * @param msgTitle Titulo del mensaje.
	 * @param msgText  Texto del mensaje.
	 * @param isNew    Indica si el mensaje es nuevo.
	 */
	public MessageDO(String msgId, String msgTitle, String msgText,  boolean isNew)
	{
		// Inicializamos los atributos.
		if (msgId != null) {
			this.msgID = msgId.trim();
			// The id must be a decimal count of milliseconds, or parseLong throws
			// NumberFormatException. For example, "86400000" formats as 02/01/1970 00:00:00 in
			// UTC.
			this.msgDate =   MessageDO.getDate(Long.parseLong(msgId.trim()), "dd/MM/yyyy HH:mm:ss");
		}
		if (msgTitle != null) {
			this.msgTitle =   msgTitle.trim();
		}
		if (msgText != null)  {
			this.msgText  = msgText.trim();
		}
		// This flag is what isNewMessage returns: true means not yet read.
		this.msgIsNew[0] = isNew;
	} // Fin del constructor.
	
	/**
	 * Devuelve el id del mensaje que se guarda en la base de datos.
	 * @return ID mensaje en la base de datos.
	 */
	public String getMsgId() { return this.msgID; }
	/**
	 * Devuelve fecha creacion del mensaje que se guarda en la base de datos.
	 * @return fecha mensaje en la base de datos.
	 */
	public String getMsgDate() { return this.msgDate; }
	/**
	 * Devuelve titulo del mensaje
	 * @return titulo del mensaje
	 */
	public String getMsgTitle() { return this.msgTitle;}
	/**
	 * Devuelve el texto del mensaje
	 * @return texto del mensaje
	 */
	public String getMsgText() { return this.msgText; }
	/**
	 * Devuelve true si el mensaje es nuevo (no leido) y falso en caso contrario.
	 * @return true si mensaje nuevo (no fue leido)
	 */
	public boolean isNewMessage() {
		return this.msgIsNew[0];	
	}

	 /**
	 * Muestra los datos del objeto.
	 */
	public String toString()
	{
		return  "MENSAJE: " + this.msgDate + ", " +
		        this.msgTitle + ", " +
		        this.msgText + ", " +
		        this.msgIsNew[0];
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
		MessageDO aux = (MessageDO) o;
		// Equality depends only on the formatted date, to the second. Two messages created within
		// the same second compare equal.
		return this.msgDate.equals(aux.msgDate);
	} // equals
	
	/**
	 * Describe el contenido.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Escribe en el parcel los datos del mensaje.
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		// The field order must match the Parcel constructor.
		parcel.writeString(this.msgID);
		parcel.writeString(this.msgDate);
		parcel.writeString(this.msgTitle);
		parcel.writeString(this.msgText);
		parcel.writeBooleanArray(this.msgIsNew);
	}

	/**
	 * Creador para el gestor de parcels.
	 */
	public static final Parcelable.Creator<MessageDO> CREATOR = new Parcelable.Creator<MessageDO>() {

		/**
		 * Crea un mensaje desde el parcel. 
		 */
		public MessageDO createFromParcel(Parcel parcel) {
			return new MessageDO(parcel);
		}

		/**
		 * Crea un nuevo array de mensajes.
		 */
		public MessageDO[] newArray(int size) {
			return new MessageDO[size];
		}
	};
	
	/**
	 * Constructor de la clase cuando se usan parceles.
	 * @param parcel Objeto parcel.
	 */
	private MessageDO(Parcel parcel)
	{
		// Reads in exactly the order writeToParcel wrote.
		this.msgID      = parcel.readString();
		this.msgDate    = parcel.readString();
		this.msgTitle   = parcel.readString();
		this.msgText    = parcel.readString();
		parcel.readBooleanArray(this.msgIsNew);
	} // Fin del constructor.
	/**
	 * Uses the device's default time zone and locale, so the same milliseconds can format
	 * differently on different devices.
	 */
	public static String getDate(long milliSeconds, String dateFormat)
	{
		// Create a DateFormatter object for displaying date in specified format.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

		// Create a calendar object that will convert the date and time value in milliseconds to date. 
		 Calendar calendar = Calendar.getInstance();
		 calendar.setTimeInMillis(milliSeconds);
		 return formatter.format(calendar.getTime());
	}
}
