package es.gob.ralmetro.card.baseCard.mrtd;

import de.lormevex.androsmex.mrtd.DG11;
import de.lormevex.androsmex.mrtd.DG13;
import de.lormevex.androsmex.mrtd.DG1_Dnie;
import de.lormevex.androsmex.mrtd.DG2;
import de.lormevex.androsmex.mrtd.DG7;
import de.lormevex.androsmex.mrtd.EF_COM;

import es.gob.ralmetro.card.CryptoCardException;

/**
 * Tarjeta con aplicaci&oacute;n eMRTD (LDS de ICAO 9303). Cada m&eacute;todo devuelve null si la
 * tarjeta no tiene ese fichero.
 */
public interface MrtdCard {

	DG1_Dnie getDataGroup1() throws CryptoCardException;

	DG2 getDataGroup2() throws CryptoCardException;

	DG7 getDataGroup7() throws CryptoCardException;

	DG11 getDataGroup11() throws CryptoCardException;

	DG13 getDataGroup13() throws CryptoCardException;

	EF_COM getEFCOM() throws CryptoCardException;
}
