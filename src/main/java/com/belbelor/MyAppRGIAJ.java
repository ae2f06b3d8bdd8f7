/*
 * Application-wide store that screens reach by casting getApplicationContext(). It shares state
 * across activities: the Gmail credential and sender, document type, captured bitmaps, contact
 * data, location and city, a key store and the notification choice. Every value sits in a plain
 * in-memory field behind setters and getters, with no persistence, so it lasts only as long as the
 * process. Integer constants act as keys that choose which bitmap or contact string the keyed
 * getters return.
 */
package com.belbelor;

import android.app.Application;
import android.graphics.Bitmap;
import android.location.Location;

import com.belbelor.database.CitizenDO;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.gmail.Gmail;

import de.lormevex.androsmex.data.CANSpecDO;

import java.security.KeyStore;

public class MyAppRGIAJ extends Application {

	//Constantes
	// Opciones del tipo de documento generado
    // usados en myDocType
	public static final int DOC_ALTA=1;
	public static final int DOC_MODIF=2;
	public static final int DOC_BAJA=3;
	public static final int DOC_CERT=4;

	// Bitmaps
	private Bitmap mybmpBIO=null;
	private Bitmap mybmpDNI=null;
	private Bitmap mybmpCAPTURE=null;
	public static final int BMP_BIO=1;
	public static final int BMP_DNIE=2;
	public static final int BMP_CAPTURE=3;
	
	//pdf document
	private Docs_Generator m_pdfDoc;
	/**
	 * Defaults to DOC_ALTA until setDocumentType is called; that setter stores any int without
	 * checking it against the four DOC_ constants.
	 */
	private int myDocType=DOC_ALTA;

	// Datos de contacto para el PDF
	private String myEmail;
	public static final int STR_EMAIL=1;	
	private String myMovil;
	public static final int STR_MOVIL=2;
	private String myFijo;
	public static final int STR_FIJO=3;
	
	// Emails
	private GoogleAccountCredential myCredential;
	/**
	 * Written together with myUserId and myEmailFrom by setEmailFrom; the sign-in screen passes
	 * nulls for all three on sign-out.
	 */
	private Gmail myService;
	private String myUserId;
	private String myEmailFrom;

	//can
	private CANSpecDO selectedCAN;
	
	//CP
	private String m_localCity = "";
	
	// Location
	private Location m_location;
	
	// Ciudadano
	private CitizenDO m_Citizen=null;
	private KeyStore m_keyStore;
	
	// Notificaciones
	private boolean m_bAceptNotification;
	
	public void setGMailCredential(GoogleAccountCredential myCredential){
		this.myCredential=myCredential;
	}
	public GoogleAccountCredential getGMailCredential(){
		return this.myCredential;
	}
	
	/**
	 * userId receives the display name from the sign-in screen, which getEmailUser then returns.
	 */
	public void setEmailFrom(Gmail GService, String userId, String emailFrom){
		myService=GService;
		myUserId=userId;
		myEmailFrom=emailFrom;
	}

	public void setKeyStore(KeyStore store){
		m_keyStore=store;
	}

	public KeyStore getKeyStore(){
		return m_keyStore;
	}

    public String getEmailUser(){
        return myUserId;
    }
	public Gmail getEmailService(){
		return myService;
	}
	public String getEmailFrom(){
		return myEmailFrom;
	}
	
    public CitizenDO getCitizen(){
        return m_Citizen;
    }
	
	public void setCitizen(CitizenDO citizen){
	    m_Citizen=citizen;
	}
	
	/**
	 * A null city is replaced by the gps_unknownlocation string, so getCity never returns null;
	 * before any call it returns the empty initial value.
	 */
	public void setCity(Location location, String city){
		m_location=location;
		if (city!=null) m_localCity=city;
		else m_localCity = getString(R.string.gps_unknownlocation);
	}

	public void setLocation(Location location){
		m_location=location;
	}

	public String getCity(){
		return m_localCity;
	}

	public Location getLocation(){
		return m_location;
	}

	public void setBitmaps(Bitmap bmpDNI, Bitmap bmpCAPTURE, Bitmap bmpBIO){

		// A null argument leaves the stored bitmap unchanged, so one bitmap can be updated by
		// passing null for the others. No bitmap can be cleared through this method.
		if (bmpDNI!=null) {
			mybmpDNI=bmpDNI;
		}
		if (bmpCAPTURE!=null){
			mybmpCAPTURE=bmpCAPTURE;
		}
		if (bmpBIO!=null){
			mybmpBIO=bmpBIO;
		}
	}
	public Bitmap getBitmap(int iTipo){	
		Bitmap myBitMap=null;
		
		// Any value other than the three BMP_ keys leaves myBitMap null, the same result as a
		// bitmap that was never set.
		switch (iTipo){
			case BMP_DNIE: myBitMap=mybmpDNI;
				break;
			case BMP_CAPTURE: myBitMap=mybmpCAPTURE;
				break;
			case BMP_BIO:myBitMap=mybmpBIO;
				break;
		}
		
		return myBitMap;
	}
	
	public void setpdfDoc (Docs_Generator pdfDoc){
		m_pdfDoc=pdfDoc;
	}	
	
	public Docs_Generator getpdfDoc (){
		return m_pdfDoc;
	}	
	
	public void setCAN(CANSpecDO mCAN){
		selectedCAN=mCAN;
	}
	
	public CANSpecDO getCAN(){
		return selectedCAN;
	}	
	
	public void setDocumentType(int documentType){
		myDocType=documentType;
	}
	
	public int getDocumentType(){
		return myDocType;
	}	
	
	public void setpdfContactData(String email, String movil, String fijo){
		myEmail=email;
		myMovil=movil;
		myFijo=fijo;
	}
	public String getContactData(int iTipo){	
		String r;
		
		// Keys are STR_EMAIL, STR_MOVIL and STR_FIJO; any other key returns null, as does a field
		// that was never set.
		switch (iTipo){
			case STR_EMAIL:
				r=myEmail;
				break;
			case STR_MOVIL:
				r=myMovil;
				break;
			case STR_FIJO:
				r=myFijo;
		        break;
			default: 
				r=null;
		}
		
		return r;
	}	
	
	public void setNotificaciones(boolean bAceptNotifications){	
		m_bAceptNotification=bAceptNotifications;
	}

	/**
	 * Returns false until setNotificaciones is called, the default for a boolean field.
	 */
	public boolean getNotificaciones(){	
		return m_bAceptNotification;
	}

}
