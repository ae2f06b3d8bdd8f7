package com.belbelor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Almacen (SQLite) de las solicitudes generadas: una fila por CitizenDO.
 * <p>
 * El indice del objeto identifica la fila y lleva un indice UNIQUE: guardar un registro nuevo con
 * un indice ya ocupado lanza SQLiteConstraintException, que el llamante usa para probar el
 * siguiente indice. Un registro marcado como enviado (enviado != 0) se guarda sobre su propia fila
 * (mismo indice y misma fecha); si esa fila no existe se inserta como uno nuevo.
 * Cada operacion abre la base de datos y la cierra antes de volver.
 * </p>
 */
public class CitizenDOStore extends SQLiteOpenHelper
{
	private static final String DATABASE = "CitizensRGIAJ.db";
	private static final int VERSION = 1;

	private static final String TABLE = "citizens";
	private static final String COL_INDEX = "col_index";
	private static final String COL_LATITUDE = "col_latitude";
	private static final String COL_LONGITUDE = "col_longitude";
	private static final String COL_CITY = "col_city";
	private static final String COL_DATE = "col_date";
	private static final String COL_DOCNUMBER = "col_docNumber";
	private static final String COL_DOCTYPE = "col_docType";
	private static final String COL_DG1 = "col_dg1";
	private static final String COL_DG2 = "col_dg2";
	private static final String COL_DG11 = "col_dg11";
	private static final String COL_DG13 = "col_dg13";
	private static final String COL_SELFIE = "col_selfie";
	private static final String COL_PDFFILENAME = "col_pdfFileName";
	private static final String COL_ENVIADO = "col_enviado";

	// Mismo orden que los argumentos del constructor de CitizenDO.
	private static final String[] COLUMNS = { COL_INDEX, COL_LATITUDE, COL_LONGITUDE, COL_CITY, COL_DATE,
			COL_DOCNUMBER, COL_DOCTYPE, COL_DG1, COL_DG2, COL_DG11, COL_DG13, COL_SELFIE, COL_PDFFILENAME,
			COL_ENVIADO };

	/**
	 * Constructor de la clase.
	 * @param context Contexto de la aplicacion.
	 */
	public CitizenDOStore(Context context)
	{
		super(context, DATABASE, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + TABLE + " ("
				+ COL_INDEX + " INTEGER NOT NULL, "
				+ COL_LATITUDE + " REAL, "
				+ COL_LONGITUDE + " REAL, "
				+ COL_CITY + " TEXT, "
				+ COL_DATE + " TEXT, "
				+ COL_DOCNUMBER + " TEXT, "
				+ COL_DOCTYPE + " TEXT, "
				+ COL_DG1 + " BLOB, "
				+ COL_DG2 + " BLOB, "
				+ COL_DG11 + " BLOB, "
				+ COL_DG13 + " BLOB, "
				+ COL_SELFIE + " BLOB, "
				+ COL_PDFFILENAME + " TEXT, "
				+ COL_ENVIADO + " INTEGER)");
		db.execSQL("CREATE UNIQUE INDEX " + TABLE + "_" + COL_INDEX + " ON " + TABLE + " (" + COL_INDEX + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * Guarda el registro.
	 * <p>
	 * Un registro sin enviar es nuevo y se inserta; si su indice ya esta ocupado se lanza
	 * SQLiteConstraintException (no se captura aqui). Un registro marcado como enviado actualiza la
	 * fila con su indice y su fecha.
	 * </p>
	 * @param citizen Registro a guardar.
	 */
	public synchronized void save(CitizenDO citizen)
	{
		final SQLiteDatabase db = getWritableDatabase();
		try
		{
			final ContentValues values = toValues(citizen);
			if (citizen.getEnviado() != 0)
			{
				final int rows = db.update(TABLE, values, COL_INDEX + " = ? AND " + COL_DATE + " = ?",
						new String[] { String.valueOf(citizen.getIndex()), citizen.getDate() });
				if (rows > 0)
				{
					return;
				}
			}
			db.insertOrThrow(TABLE, null, values);
		}
		finally
		{
			db.close();
		}
	}

	/**
	 * Borra la fila del registro (por su indice).
	 * @param citizen Registro a borrar.
	 */
	public synchronized void delete(CitizenDO citizen)
	{
		final SQLiteDatabase db = getWritableDatabase();
		try
		{
			db.delete(TABLE, COL_INDEX + " = ?", new String[] { String.valueOf(citizen.getIndex()) });
		}
		finally
		{
			db.close();
		}
	}

	/**
	 * Devuelve todos los registros en el orden en que se guardaron.
	 * @return Lista (modificable) de registros.
	 */
	public synchronized ArrayList<CitizenDO> getAll()
	{
		final ArrayList<CitizenDO> list = new ArrayList<CitizenDO>();
		final SQLiteDatabase db = getWritableDatabase();
		try
		{
			final Cursor c = db.query(TABLE, COLUMNS, null, null, null, null, "rowid");
			try
			{
				while (c.moveToNext())
				{
					list.add(new CitizenDO(c.getInt(0), c.getDouble(1), c.getDouble(2), c.getString(3),
							c.getString(4), c.getString(5), c.getString(6), c.getBlob(7), c.getBlob(8),
							c.getBlob(9), c.getBlob(10), c.getBlob(11), c.getString(12), c.getInt(13)));
				}
			}
			finally
			{
				c.close();
			}
		}
		finally
		{
			db.close();
		}
		return list;
	}

	private static ContentValues toValues(CitizenDO citizen)
	{
		final ContentValues v = new ContentValues();
		v.put(COL_INDEX, citizen.getIndex());
		v.put(COL_LATITUDE, citizen.getLocation().latitude);
		v.put(COL_LONGITUDE, citizen.getLocation().longitude);
		v.put(COL_CITY, citizen.getCity());
		v.put(COL_DATE, citizen.getDate());
		v.put(COL_DOCNUMBER, citizen.getDocNumber());
		v.put(COL_DOCTYPE, citizen.getDocType());
		v.put(COL_DG1, citizen.getDG1());
		v.put(COL_DG2, citizen.getDG2());
		v.put(COL_DG11, citizen.getDG11());
		v.put(COL_DG13, citizen.getDG13());
		v.put(COL_SELFIE, citizen.getSELFIE());
		v.put(COL_PDFFILENAME, citizen.getPdfFileName());
		v.put(COL_ENVIADO, citizen.getEnviado());
		return v;
	}
}
