package com.belbelor.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Vector;

/**
 * Helper for the single table dbmessages, keyed by the text column eventId. Every public method
 * opens a writable database and closes it before returning.
 */
public class DBHelper extends SQLiteOpenHelper {

	public static String MESSAGES_TABLE_NAME = "dbmessages";
	public static String MESSAGES_ID        = "eventId";
	public static String MESSAGES_NAME      = "name";
	public static String MESSAGES_TITLE     = "title";
	public static String MESSAGES_TEXT      = "message";
	public static String MESSAGE_READ_STATUS = "alreadyRead";
	public static String DATABASE = "MessagesDNIeRGIAJ.db";
	/**
	 * Raising this value runs onUpgrade, which drops and recreates the table, so all stored
	 * messages are lost.
	 */
	public static final int version = 1;
	public static Context currentContext;

	public String DBPath;
	public SQLiteDatabase db;
	
	public DBHelper(Context context) {
	super(context, DATABASE , null, version);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// eventId is the primary key, so a second row with the same id is rejected. The BOOLEAN
		// column has numeric affinity and holds the 1 or 0 that ContentValues stores for true or
		// false.
		db.execSQL("CREATE TABLE " + MESSAGES_TABLE_NAME + " (" + MESSAGES_ID + " TEXT PRIMARY KEY,"
				+ MESSAGES_NAME + " TEXT," + MESSAGES_TITLE + " TEXT," + MESSAGES_TEXT + " TEXT,"
				+ MESSAGE_READ_STATUS + " BOOLEAN);");
		Log.d("DBHelper", "Database Created ");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No migration: the old table and its rows are discarded before the schema is rebuilt.
		db.execSQL("DROP TABLE IF EXISTS " + MESSAGES_TABLE_NAME);
	    onCreate(db);
	}
	/**
	 * The date argument is stored in the name column. A duplicate msgId leaves the existing row
	 * unchanged; insert reports this by returning -1 rather than throwing.
	 */
	public void insertMessageInfo(String msgId, String date, String msgTitle, String msgText) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues insertMessageValues = new ContentValues();
		insertMessageValues.put(MESSAGES_ID, msgId);
		insertMessageValues.put(MESSAGES_NAME, date);
		insertMessageValues.put(MESSAGES_TITLE, msgTitle);
		insertMessageValues.put(MESSAGES_TEXT, msgText);
		// true marks the message as new; update() later stores false once it has been read.
		insertMessageValues.put(MESSAGE_READ_STATUS, true);
		db.insert(MESSAGES_TABLE_NAME, null, insertMessageValues);
		db.close(); // Closing database connection
		Log.d("DBHelper", "in Insert Method ");
	}
	/**
	 * Devuelve la lista con todos los documentos de la base de datos.
	 * @return Vector con todos los documentos de la base de datos.
	 */
	public Vector<MessageDO> getAll()
	{	
		// Creamos una instancia para escribir en la base de datos.
		SQLiteDatabase db = this.getWritableDatabase();
		// Ejecutamos la consulta.
		Cursor cursor 	  = db.query(MESSAGES_TABLE_NAME
				                    , null
				                    , null
				                    , null
				                    , null
				                    , null
				                    , null);		
		// Vector donde guardaremos los documentos.
		Vector<MessageDO> list = new Vector<MessageDO>();
		// Si hay documentos anyadimos los documentos a la lista.
		if(cursor.getCount() > 0 ) {
			// Movemos el cursor al primer documento.
			cursor.moveToFirst();
			// The count check keeps moveToFirst from running on an empty result, which yields an
			// empty Vector. The eventId column is passed as MessageDO's id.
			do {
				// Creamos un objeto con la informacion del documento.
				MessageDO mdo = new MessageDO( getMessageDate(cursor)
										     , getMessageTitle(cursor)
										     , getMessageText(cursor)
										     , this.isNewMessage(cursor));
				// Anyadimos el documento a la lista a devolver.
				list.add(mdo);	
			  } while(cursor.moveToNext());
		} // Fin del if
		// Cerramos el cursor.
		cursor.close();
		// Cerramos la base de datos.
		db.close();
		
		return list;
	} // getAll

	/**
	 * Returns only rows still marked new. Comparing against the text '1' matches the stored
	 * integer 1 because the column's numeric affinity converts the literal.
	 */
	public Vector<MessageDO> getAllUnread()
	{	
		// Creamos una instancia para escribir en la base de datos(necesario para poder hacer la consulta).
		SQLiteDatabase db = this.getWritableDatabase();

		// Ejecutamos la consulta.
		Cursor cursor 	  = db.query(MESSAGES_TABLE_NAME
				                    , null
				                    , MESSAGE_READ_STATUS + "='1'" 
				                    , null
				                    , null
				                    , null
				                    , null);		
		// Vector donde guardaremos los documentos.
		Vector<MessageDO> list = new Vector<MessageDO>();
		// Si hay documentos anyadimos los documentos a la lista.
		if(cursor.getCount() > 0 ) {
			// Movemos el cursor al primer documento.
			cursor.moveToFirst();
			do {
				// Creamos un objeto con la informacion del documento.
				MessageDO mdo = new MessageDO( getMessageDate(cursor)
										     , getMessageTitle(cursor)
										     , getMessageText(cursor)
										     , this.isNewMessage(cursor));
				// Anyadimos el documento a la lista a devolver.
				list.add(mdo);	
			  } while(cursor.moveToNext());
		} // Fin del if
		// Cerramos el cursor.
		cursor.close();
		// Cerramos la base de datos.
		db.close();
		
		return list;
	} // getAllUnread
	/**
	 * Actualiza un documento de la base de datos.
	 * @param mdo Documento a actualizar.
	 */
	public void update(MessageDO mdo)
	{
		// Creamos una instancia para escribir en la base de datos.
		SQLiteDatabase db = this.getWritableDatabase();
		// Obtenemos la condicion para la actualizacion.
		String where = MESSAGES_ID + "=?";
		// Creamos un objeto con la informacion actualizada.
		ContentValues registro = new ContentValues();
		// Every column of the matching row is rewritten. The name column receives the formatted
		// date from MessageDO, not the value given at insert.
		registro.put(MESSAGES_ID, mdo.getMsgId());
		registro.put(MESSAGES_NAME, mdo.getMsgDate());
		registro.put(MESSAGES_TITLE, mdo.getMsgTitle());
		registro.put(MESSAGES_TEXT, mdo.getMsgText());
		// false moves the row from new to read, so getAllUnread no longer returns it.
		registro.put(MESSAGE_READ_STATUS, false);
		// Realizamos la actualizacion.
		db.update(MESSAGES_TABLE_NAME, registro, where, new String[] { mdo.getMsgId() });
		// Cerramos la conexion con la base de datos.
		db.close();
	} // update
	  
	/**
	 * Borra un documento de la base de datos.
	 * @param mdo Documento a borrar de la base de datos.
	 */
	public void delete(MessageDO mdo)
	{
		// Creamos una instancia para escribir en la base de datos.
		SQLiteDatabase db = this.getWritableDatabase();
		// Creamos la condicion para borrar.
		String where = MESSAGES_ID + "=?";
		// Borramos el documento.
		db.delete(MESSAGES_TABLE_NAME, where, new String[] { mdo.getMsgId() });
		// Cerramos la conexion con la base de datos.
		db.close();
	} // delete

	
	/** Devuelve el titulo
	 * 
	 * @param cursor
	 * @return titulo
	 */
	private String getMessageTitle(Cursor cursor)  { return cursor.getString(cursor.getColumnIndex(MESSAGES_TITLE)); }
	/** Devuelve fecha
	 * 
	 * @param cursor
	 */
	private String getMessageName(Cursor cursor)   { return cursor.getString(cursor.getColumnIndex(MESSAGES_NAME));}
	/** Devuelve fecha Date
	 * 
	 * @param cursor
	 */
	private String getMessageDate(Cursor cursor)   { return cursor.getString(cursor.getColumnIndex(MESSAGES_ID)); }
	/** Devuelve texto del mensaje
	 * 
	 * @param cursor
	 */
	private String getMessageText(Cursor cursor)   { return cursor.getString(cursor.getColumnIndex(MESSAGES_TEXT));}
	/** Devuelve si el mensaje es nuevo o no
	 * 
	 * @param cursor
	 */
	private boolean isNewMessage(Cursor cursor)
	{
		// The flag is read back as text, "1" or "0". Only a stored 1 counts as new.
		String readWrite = cursor.getString(cursor.getColumnIndex(MESSAGE_READ_STATUS));
		if (readWrite.contains("1"))
			return true;
		else 
			return false;
	}
}
