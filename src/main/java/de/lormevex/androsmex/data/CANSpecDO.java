package de.lormevex.androsmex.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * CAN de un DNIe con el nombre y el NIF de su titular (vacios hasta que se lee la tarjeta).
 */
public class CANSpecDO implements Parcelable {
	// Numero CAN (6 digitos impresos en el documento).
	private final String canNumber;
	// Nombre del titular.
	private final String userName;
	// NIF del titular.
	private final String userNif;

	/**
	 * Constructor de la clase.
	 * @param can Numero CAN.
	 * @param name Nombre del titular ("" si aun no se conoce).
	 * @param nif NIF del titular ("" si aun no se conoce).
	 */
	public CANSpecDO(String can, String name, String nif) {
		this.canNumber = can;
		this.userName = name;
		this.userNif = nif;
	}

	/** @return Numero CAN. */
	public String getCanNumber() { return this.canNumber; }

	/** @return Nombre del titular. */
	public String getUserName() { return this.userName; }

	/** @return NIF del titular. */
	public String getUserNif() { return this.userNif; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// El orden debe coincidir con el de createFromParcel.
		parcel.writeString(this.canNumber);
		parcel.writeString(this.userName);
		parcel.writeString(this.userNif);
	}

	/**
	 * Creador para el gestor de parcels.
	 */
	public static final Parcelable.Creator<CANSpecDO> CREATOR = new Parcelable.Creator<CANSpecDO>() {
		public CANSpecDO createFromParcel(Parcel parcel) {
			return new CANSpecDO(parcel.readString(), parcel.readString(), parcel.readString());
		}

		public CANSpecDO[] newArray(int size) {
			return new CANSpecDO[size];
		}
	};
}
