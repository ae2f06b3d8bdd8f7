package de.lormevex.androsmex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Almacen persistente (SQLite) de los CAN usados, con el nombre y el NIF de su titular.
 * <p>
 * El CAN es la clave: guardar un CAN ya almacenado sustituye su entrada, y borrar solo mira el
 * CAN del objeto recibido. getAll devuelve las entradas en el orden en que se guardaron.
 * Cada operacion abre la base de datos y la cierra antes de volver.
 * </p>
 */
public class CANSpecDOStore extends SQLiteOpenHelper {
	private static final String DATABASE = "CANSpecDNIe.db";
	private static final int VERSION = 1;

	private static final String TABLE = "cans";
	private static final String COL_CAN = "can";
	private static final String COL_NAME = "name";
	private static final String COL_NIF = "nif";

	/**
	 * Constructor de la clase.
	 * @param context Contexto de la aplicacion.
	 */
	public CANSpecDOStore(Context context) {
		super(context, DATABASE, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (" + COL_CAN + " TEXT PRIMARY KEY, "
				+ COL_NAME + " TEXT, " + COL_NIF + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * Guarda el CAN; si ya estaba, la entrada anterior se sustituye por esta.
	 * @param can CAN a guardar.
	 */
	public synchronized void save(CANSpecDO can) {
		final SQLiteDatabase db = getWritableDatabase();
		try {
			final ContentValues values = new ContentValues();
			values.put(COL_CAN, can.getCanNumber());
			values.put(COL_NAME, can.getUserName());
			values.put(COL_NIF, can.getUserNif());
			db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} finally {
			db.close();
		}
	}

	/**
	 * Borra la entrada del CAN indicado (solo se compara el numero CAN).
	 * @param can CAN a borrar.
	 */
	public synchronized void delete(CANSpecDO can) {
		final SQLiteDatabase db = getWritableDatabase();
		try {
			db.delete(TABLE, COL_CAN + " = ?", new String[] { can.getCanNumber() });
		} finally {
			db.close();
		}
	}

	/**
	 * Devuelve todos los CAN guardados.
	 * @return Lista (modificable) con los CAN en el orden en que se guardaron.
	 */
	public synchronized ArrayList<CANSpecDO> getAll() {
		final ArrayList<CANSpecDO> list = new ArrayList<CANSpecDO>();
		final SQLiteDatabase db = getWritableDatabase();
		try {
			final Cursor cursor = db.query(TABLE, new String[] { COL_CAN, COL_NAME, COL_NIF },
					null, null, null, null, "rowid");
			try {
				while (cursor.moveToNext()) {
					list.add(new CANSpecDO(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
		return list;
	}
}
