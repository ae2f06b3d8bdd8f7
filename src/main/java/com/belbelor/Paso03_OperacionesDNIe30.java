/*
 * Reads the electronic ID card over NFC, then runs the network step: it checks the authentication
 * certificate for expiry and OCSP status, builds the request PDF and, if enabled, signs it with
 * the card's signing key. onStart attaches an NFC fragment when the application has no key store
 * yet, or a network fragment otherwise. The NFC fragment calls getCanToStore and doNotify, and on
 * NFC_TASK_FINISHED the network fragment is swapped in; that fragment calls netConnDownload and
 * then netConnDone. These callbacks share state through fields: the holder's name and NIF, the
 * PIN-locked flag, the revocation details, textoException and signatureCanceled.
 */
package com.belbelor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.belbelor.gui.MyPasswordDialog;
import com.itextpdf.text.pdf.security.MakeSignature;

import de.lormevex.androsmex.data.CANSpecDO;
import de.lormevex.androsmex.mrtd.DG11;
import de.lormevex.androsmex.mrtd.DG13;
import de.lormevex.androsmex.mrtd.DG1_Dnie;
import de.lormevex.androsmex.mrtd.DG2;

import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.gui.ProgressDialogUI;
import es.gob.torlelor.dniedroid.gui.fragment.NFCCommunicationFragment;
import es.gob.torlelor.dniedroid.gui.fragment.NetworkCommunicationFragment;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;

//////////////////////////////////////////////////////////////////////
/**
 * <b>Descripción:</b> Actividad prinicipal de chequeo comunicación NFC.<p>
 * Aquí se establece la comunicación NFC<p>
 */
public class Paso03_OperacionesDNIe30 extends FragmentActivity implements NFCCommReaderFragment.NFCCommReaderFragmentListener, NetworkCommunicationFragment.NetCommFragmentListener{
	
	/**
	 * Built with the no-argument constructor while the activity is created, so the progress and
	 * alert Runnables posted from the callbacks run on the main thread.
	 */
	final Handler myHandler = new Handler();

	/**
	 * CAN data taken from the application in onCreate; onStart hands its number to the NFC
	 * fragment.
	 */
	private CANSpecDO canDnie;
	/**
	 * Either the plain dialog made in onCreate or, after onStart takes the NFC path, the dialog
	 * inside myNetProgressDialog; netConnDownload dismisses it on each failure branch and
	 * updateStatus reuses it for the signing messages.
	 */
	private ProgressDialog progressDlg;

	static ProgressDialogUI myNetProgressDialog;

	private Typeface mFontType, mFontTypeBold;

	/**
	 * Set by doNotify when the card reports a locked PIN; netConnDownload then checks OCSP with
	 * the chain cached in getCanToStore rather than the key store, and ends with the PIN-locked
	 * error.
	 */
	private boolean bPinLocked=false;

	/**
	 * Contexto de la actividad prinicipal.
	 */
	private Context myContext;

	
	/**
	 * Generator shared through the application object; GenerarPDF fills it and FirmarPDF renders
	 * and signs it.
	 */
	private Docs_Generator myPdfDoc; 
	/**
	 * Decides where the back key and back button lead: main screen when true, CAN selection
	 * otherwise.
	 */
	private boolean m_success = false;
	
	/**
	 * Datos de personalización del DNI electrónico asociados a su CAN.
	 */
	private DG1_Dnie m_dg1;

	/**
	 * Datos sobre la imagen capturada de la cara (en formato JPEG).<p>
	 * Formato binario con el siguiente contenido:<p>
	 * <ul><li>...</li>
	 * <li>Datos de la foto (4...)</li>
	 * <li>...</li></ul>
	 */
	private DG2 m_dg2;

	/**
	 * Datos personales.
	 */
	private DG11 m_dg11;
	
	/**
	 * When present, its surnames, name and personal number override DG1 for the holder's name and
	 * NIF.
	 */
	private DG13 m_dg13;
	
	/**
	 * Loaded from preferences in onCreate; GenerarPDF clears it for non-ID documents, which stops
	 * netConnDownload from calling FirmarPDF.
	 */
	private boolean modeSignON=false;	
	
	/**
	 * Static, so the values outlive one instance of the activity; they feed revocationReason as
	 * "name (NIF)" and the NIF part of the PDF file name.
	 */
	private static String x509nombre;
	private static String x509nif;
	/**
	 * Key store alias of the certificate checked for expiry and revocation, and cached for the
	 * PIN-locked path.
	 */
	private static final String AUTH_CERT_ALIAS = "CertAutenticacion";
	
	
	/**
	 * Written by netConnDownload and sent as extras by netConnDone; for an expired certificate
	 * they hold its notAfter date, the expired label and the holder.
	 */
	private String revocationDate;
	private String revocationStatus;
	private String revocationReason;

	/**
	 * Extra keys placed on the intent that netConnDone sends to ActivityDataErrorExtended.
	 */
	public static final String ERROR_TEXT = "ErrorReceived";
	public static final String ERROR_TEXT_EXTENDED = "ErrorReceivedExtended";
	public static final String ERROR_REVOKED_DATE = "RevocationDate";
	public static final String ERROR_REVOKED_STATUS = "RevocationStatus";
	public static final String ERROR_REVOKED_REASON = "RevocationReason";

	
	/**
	 * Called by the NFC reader once the card's key store is open. The authentication chain is
	 * cached, and a provisional name and NIF are cut from the subject DN as everything after "CN="
	 * and after "NIF " to the end of the string. The four data groups are read next, with a card
	 * error turned into a KeyStoreException. The key store is stored in the application, so a
	 * later onStart goes straight to the network fragment. DG1 and then DG13 overwrite name and
	 * NIF, so DG13 wins when both exist.
	 */
	@Override
	public CANSpecDO getCanToStore(KeyStore ks, String can, MrtdCard dniCard) throws KeyStoreException {
		// Shows the certificate-loading message while the card is still being read.
		myHandler.post(updateStatusDlg);
		
		myAuthCertChain =(X509Certificate[]) ks.getCertificateChain(AUTH_CERT_ALIAS);
		String txt = (myAuthCertChain[0]).getSubjectDN().toString();
		// getName
		x509nombre = txt.substring(txt.indexOf("CN=")+3);	
		// getNIF
		x509nif = txt.substring(txt.indexOf("NIF ")+4);
		
		try {
			m_dg1 = dniCard.getDataGroup1(); 
			m_dg2 = dniCard.getDataGroup2();
			m_dg11 = dniCard.getDataGroup11();
			m_dg13 = dniCard.getDataGroup13();
			
		} catch (CryptoCardException e) {
			throw new KeyStoreException("Error al obtener informaci\u00c3\u00b3n del DNIe: "+e.getMessage());
		}
		
		((MyAppRGIAJ) getApplicationContext()).setKeyStore(ks);
		
		if (m_dg1!=null) {
			x509nombre = m_dg1.getSurname() + ", " + m_dg1.getName();
			x509nif = m_dg1.getOptData(); 	
		}
		if (m_dg13!=null) {
			x509nombre = m_dg13.getSurName1() + " " + m_dg13.getSurName2()  + ", " + m_dg13.getName();
			// Hyphens are removed, so a number written as 1234-567 becomes 1234567.
			x509nif = m_dg13.getPersonalNumber().replace("-",""); 	
		}
		
		return new CANSpecDO(can, x509nombre, x509nif);
	}

	/**
	 * Chooses the step from whether the application already holds a key store. Without one, the
	 * NFC fragment gets this activity as reader listener, a custom progress dialog and the CAN as
	 * its "CAN" argument. With one, only the network fragment is used. The chosen fragment
	 * replaces the container content and the transaction is added to the back stack.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	
		if (((MyAppRGIAJ) getApplicationContext()).getKeyStore() == null)
		{
			// Attach the requested Fragment to the Activity
			_fragment = new NFCCommunicationFragment();
			((NFCCommunicationFragment)_fragment).setActivity(this);
			((NFCCommunicationFragment)_fragment).setReaderListener(this);
			
			// Prepare progress dialog
			final ProgressDialog pd = new ProgressDialog(myContext);
			pd.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			myNetProgressDialog = ProgressDialogUI.getBuilder(pd)
					.contentLayout(R.layout.progressdialog)
					.title(R.id.textView0)
					.description(R.id.textView1)
					.build();
			
			((NFCCommunicationFragment)_fragment).setDialog(myNetProgressDialog, false);		
			// From here progressDlg and myNetProgressDialog refer to the same dialog, so
			// updateStatusDlg and the dismiss calls in netConnDownload act on one window.
			progressDlg = myNetProgressDialog.getProgressDialog(); // obtenemos la instancia
			progressDlg.setCanceledOnTouchOutside(false);
			
			// Populate the arguments we were passed
			Bundle args = new Bundle();			
			args.putString("CAN", canDnie.getCanNumber());
					
			_fragment.setArguments(args);		        
		}else{
			_fragment = new NetworkCommunicationFragment();
			((NetworkCommunicationFragment)_fragment).setNetListener(this);
		}
		
		// Add the fragment to the activity, pushing this transaction
		// on to the back stack.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if ((_fragment instanceof NFCCommunicationFragment) || (_fragment instanceof NetworkCommunicationFragment)){
			ft.replace(R.id.fragment_container, _fragment);
		}else {
			ft.add(_fragment, "nfcWUI");
		}
		ft.addToBackStack(null);
		ft.commit();
	}

	
	// Fragment Part
	// Reference to the Fragment (NFC or Network)
	private Fragment _fragment = null;
	
	/**
	 * Receives NFC reader events. Each event is first forwarded to the NFC fragment's display.
	 * NFC_TASK_FINISHED then swaps in the network fragment, and ERROR is matched on its text: a
	 * wrong CAN returns to CAN selection, an UnknownHostException shows a fresh network fragment
	 * with a no-internet message, and a locked PIN sets bPinLocked and still moves to the network
	 * step so the certificate can be checked. The text is logged except on the early returns.
	 */
	@Override
	public void doNotify(NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify messageType, String message) {
		String text = "";

		((NFCCommunicationFragment)_fragment).updateInfo(messageType, getString(R.string.app_name), message);
		
		switch(messageType){
			case NFC_TASK_FINISHED:
				// The fragment made in onCreate already has this activity as its listener, so it
				// will call netConnDownload and netConnDone.
				_fragment = _networkfragment;
				text="NFC_TASK_FINISHED.";
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				//To change this, we only need to replace the previous Fragment with another one
				ft.replace(R.id.fragment_container, _networkfragment);
				ft.addToBackStack(null);
				ft.commit();	
				break;
			case ERROR:
				text = message;
				// Matched by substring, so the reader's exact wording decides this branch.
				if(message.contains("CAN incorrecto")){
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					Intent errorIntent = new Intent(Paso03_OperacionesDNIe30.this, Paso02_SeleccionCAN.class);
					startActivity(errorIntent);
					return;					
				}else{
					if(message.contains("UnknownHostException")){
						FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
						//To change this, we only need to replace the previous Fragment with another one
						ft2.replace(R.id.fragment_container, new NetworkCommunicationFragment());
						ft2.addToBackStack(null);
						ft2.commit();
						
						((NFCCommunicationFragment)_fragment).updateInfo(messageType, getString(R.string.app_name), getString(R.string.result_nok_nointernet));	
						return;
					}else{
					    // Unlike the branches above, this one needs the whole message to equal the
					    // code, ignoring case.
					    if(message.equalsIgnoreCase("DNI_PASSWORD_ERROR_PIN_LOCKED")) {    
					    	bPinLocked=true;					    	
                            FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
                            
							ft2.replace(R.id.fragment_container, new NetworkCommunicationFragment());
							ft2.addToBackStack(null);
							ft2.commit();
							return;
					    }else{
					    	((NFCCommunicationFragment)_fragment).updateInfo(messageType);
					    }
					}
				}
				break;
			default:
				text = "DEFAULT s--> " + message;
				((NFCCommunicationFragment)_fragment).updateInfo(messageType, getString(R.string.app_name), message);					
				break;
		}
		
		Log.e("Paso03_OpDNIe30", text);
	}
	
	/**
	 * Created once in onCreate so that doNotify can swap it in when the NFC task ends.
	 */
	private NetworkCommunicationFragment _networkfragment = null;
	/**
	 * Cached in getCanToStore; element 0 is the authentication certificate and element 1 is the
	 * issuer used for the OCSP request.
	 */
	private X509Certificate [] myAuthCertChain = null;
	/**
	 * Holds the revoked or expired message; netConnDone compares it with those strings to choose
	 * the extended error screen.
	 */
	private String textoException="";
	/**
	 * Set when signing is cancelled, so that netConnDone returns to the main screen.
	 */
	private boolean signatureCanceled=false;

	/**
	 * Network step. Without a locked PIN, the key store's certificate is checked for expiry and
	 * then by OCSP against its issuer; with a locked PIN, only OCSP on the cached chain runs. OCSP
	 * errors are printed and otherwise ignored. A revoked or expired result is kept in fields and
	 * the method returns normally. Other failures, the locked PIN included, leave as IOException.
	 * After passing checks the PDF is built, signed when enabled, and the result screen started.
	 */
	@Override
	public void netConnDownload() throws IOException {
		
		try {

			X509Certificate certificate;
		
			// Fixed pattern and locale keep the shown dates independent of device settings.
			DateFormat df = new SimpleDateFormat ("dd/MM/yyyy", Locale.UK);
			SingleResp[] responses = null;
			
			if(!bPinLocked) {
				certificate = (X509Certificate) (((MyAppRGIAJ) getApplicationContext()).getKeyStore().getCertificate(AUTH_CERT_ALIAS));
				// Filled in ahead of time for the expired case: if checkValidity throws, these are
				// the values netConnDone shows. OCSP results overwrite the status later.
				revocationDate = df.format(certificate.getNotAfter());
				revocationStatus = getString(R.string.str_revok_statu_expired);
				revocationReason = x509nombre + " (" + x509nif + ")";
							
		        // A certificate that is not yet valid throws a different exception, which falls
		        // into the generic catch and becomes an IOException.
		        certificate.checkValidity();  // lanza exception si está expirado
				java.security.cert.Certificate[] certArray =  ((MyAppRGIAJ) getApplicationContext()).getKeyStore().getCertificateChain(AUTH_CERT_ALIAS);
				try {
					// Any failure leaves responses null, so the status keeps its earlier value and
					// the flow carries on.
					responses = OCSPtest.checkCertificateStatus((X509Certificate) certArray[0], (X509Certificate) certArray[1]);
				}
				catch(Exception ex){
					System.out.println("OCSP Status checking ERROR: " + ex.getMessage());
				}
			}else{
				certificate = myAuthCertChain[0];
				try {
					responses = OCSPtest.checkCertificateStatus(certificate, myAuthCertChain[1]);
				}
				catch(Exception ex){
					System.out.println("OCSP Status checking ERROR: " + ex.getMessage());
				}
			}

			if (responses != null) {
				// Each single response overwrites revocationStatus; good and unknown continue the
				// loop, while revoked stops it by throwing.
				for (SingleResp response : responses) {
                    CertificateStatus certificateStatus = response.getCertStatus();
                    if (certificateStatus == CertificateStatus.GOOD) {
                    	revocationStatus = getString(R.string.str_revok_status_valid);
						System.out.println("OCSP Status is good!");
                        // certificate is valid.
                    } else if (certificateStatus instanceof RevokedStatus) {                    	    
						revocationStatus = getString(R.string.str_revok_statu_revoked);
                    	System.out.println("OCSP Status is revoked!");
						Date revocationDateProp = ((RevokedStatus) certificateStatus).getRevocationTime();
						SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
						revocationDate = formatter.format(revocationDateProp);
						revocationReason = x509nombre + " (" + x509nif + ")";
                        textoException = getString(R.string.result_nok_cert_revoked);						
						// Thrown only to reach the generic catch, which recognises this message
						// and returns without rethrowing.
						throw new Exception(textoException);
                    } else if (certificateStatus instanceof UnknownStatus) {
	                    	revocationStatus = getString(R.string.str_revok_status_unknown);
	                    	System.out.println("OCSP Status is unknown!");	                    	
                        // The response is 'unknown'
                    }
                }
			}
			
			// Reached only when no revocation was found; this message is neither of the two
			// recognised ones, so it ends as an IOException.
			if(bPinLocked) {
					throw new Exception(getString(R.string.result_nok_pin_locked));					
			}
			
		} catch (CertificateExpiredException e) {
			e.printStackTrace();
			
			if (progressDlg.isShowing())
				progressDlg.dismiss();
			// Setting this text is what lets netConnDone pick the expired screen.
			textoException = getString(R.string.result_nok_cert_expired);
			return;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			
			if (progressDlg.isShowing())
				progressDlg.dismiss();
			
			throw new IOException(e);
		}catch(Exception e){
			e.printStackTrace();


			if (progressDlg.isShowing())
				progressDlg.dismiss();
			
			// Rethrows unless the message equals the revoked or expired text, ignoring case; a
			// null message is also rethrown.
			if(e.getMessage() == null || (!e.getMessage().equalsIgnoreCase(getString(R.string.result_nok_cert_revoked)) 
					&& !e.getMessage().equalsIgnoreCase(getString(R.string.result_nok_cert_expired)))) {				
				throw new IOException(e);				
			}			
			return;
		}
		
		
		KeyStore keyStore = ((MyAppRGIAJ) getApplicationContext()).getKeyStore(); 
 
		try {
			 
			// GenerarPDF may clear modeSignON, so the test on the next line sees the updated
			// value.
			GenerarPDF(((MyAppRGIAJ) getApplicationContext()).getDocumentType());
			if (modeSignON) FirmarPDF(keyStore);

		      Intent intent2 = new Intent(Paso03_OperacionesDNIe30.this, Paso04_CapturaDigitalResult.class);
		      startActivity(intent2);
		      
		      finish();
		
		} catch (CancelledOperationException e) {
			// The result screen is not started; netConnDone reads this flag.
			signatureCanceled = true;		
		} catch (Exception e) {
			// Only the message is kept; the original exception is not chained.
			throw new IOException(e.getMessage());
		}

	}
	
	/**
	 * Runs after the network step, and only a false status does anything. A revoked or expired
	 * message opens the extended error screen with the revocation fields, plus the PIN-locked text
	 * when the PIN was locked. A cancelled signature returns to the main screen. Any other failure
	 * leaves this activity as it is. The length checks let an empty textoException fall through.
	 */
	@Override
	public void netConnDone(boolean status) {
		if(!status){
			
			if((textoException.length() > 1 && textoException.equalsIgnoreCase(getString(R.string.result_nok_cert_revoked)))	||
					(textoException.length() > 1 && textoException.equalsIgnoreCase(getString(R.string.result_nok_cert_expired)))) {
				
				final Intent intentMyPositiveCB = new Intent(Paso03_OperacionesDNIe30.this, ActivityDataErrorExtended.class);		 				
				intentMyPositiveCB.putExtra(ERROR_TEXT, textoException);
				intentMyPositiveCB.putExtra(ERROR_REVOKED_DATE, this.revocationDate);
				intentMyPositiveCB.putExtra(ERROR_REVOKED_STATUS, this.revocationStatus);
				intentMyPositiveCB.putExtra(ERROR_REVOKED_REASON, this.revocationReason);
				if(bPinLocked) {
					intentMyPositiveCB.putExtra(ERROR_TEXT_EXTENDED, getString(R.string.result_nok_pin_locked));						    	
				}
		 		
		 		startActivity(intentMyPositiveCB);
		 		
		 		finish();
	 			return;		 		
			}
				
			else if(signatureCanceled) {
			     Intent errorIntent = new Intent(Paso03_OperacionesDNIe30.this, Paso00_AppMain.class);
			     startActivity(errorIntent);
			     finish();
			     return;
			}
			
			
		}
		
	}


	/**
	 * Copies the card data groups and the application's form data into the shared generator. It
	 * makes sure the private AppDnieRGIAJ directory and its MyImages and Enviados subdirectories
	 * exist; a failed mkdir only shows a toast. An output name is set only when signing is on and
	 * DG1's type is "ID". Otherwise signing is switched off and the name is left empty. The
	 * generator is then stored back in the application.
	 */
	private void GenerarPDF(int docType){
	  	
		myPdfDoc = ((MyAppRGIAJ) getApplicationContext()).getpdfDoc();		
		myPdfDoc.SetDG1(m_dg1);
		myPdfDoc.SetDG2(m_dg2);
		myPdfDoc.SetDG11(m_dg11);	
		myPdfDoc.SetDG13(m_dg13);
		myPdfDoc.SetLocation(((MyAppRGIAJ) getApplicationContext()).getLocation());
		myPdfDoc.SetCity(((MyAppRGIAJ) getApplicationContext()).getCity());
		myPdfDoc.SetDocumentType(((MyAppRGIAJ) getApplicationContext()).getDocumentType());
		myPdfDoc.setAceptarNotificaciones(((MyAppRGIAJ) getApplicationContext()).getNotificaciones());		
		myPdfDoc.SetContactData(((MyAppRGIAJ) getApplicationContext()).getContactData(MyAppRGIAJ.STR_EMAIL), ((MyAppRGIAJ) getApplicationContext()).getContactData(MyAppRGIAJ.STR_MOVIL), ((MyAppRGIAJ) getApplicationContext()).getContactData(MyAppRGIAJ.STR_FIJO));
		
		File appDirectory = getDir("AppDnieRGIAJ",Context.MODE_PRIVATE);
		if(!appDirectory.exists()) {
			if(!appDirectory.mkdir())
				Toast.makeText(getApplicationContext(), "No se ha podido crear la carpeta:\n"+ appDirectory , Toast.LENGTH_SHORT).show();
		}
		
		File imagePath = new File(appDirectory, "MyImages");
		if(!imagePath.exists()) {
			if(!imagePath.mkdir())	//se crea el subdirectorio de imagenes					
				Toast.makeText(getApplicationContext(), "No se ha podido crear la carpeta:\n"+ imagePath , Toast.LENGTH_SHORT).show();
		}
		
		File sentPath = new File(appDirectory, "Enviados");
		if(!sentPath.exists()) {
			if(!sentPath.mkdir())	//se crea el subdirectorio de enviados					
				Toast.makeText(getApplicationContext(), "No se ha podido crear la carpeta:\n"+ sentPath , Toast.LENGTH_SHORT).show();
		}
		
		// compareTo against zero is an exact, case-sensitive match with "ID".
		if(modeSignON && m_dg1.getDocType().compareTo("ID")==0){			
			// Sufijo del nombre de fichero según el tipo de documento
			String otherTag = "";
			// A docType outside the four constants leaves the suffix empty.
			switch (docType) {
				case MyAppRGIAJ.DOC_ALTA: {
					otherTag = "_ALTA" ;
					break;
				}
				case MyAppRGIAJ.DOC_MODIF: {
					otherTag = "_MODIF" ;
					break;
				}
				case MyAppRGIAJ.DOC_BAJA: {
					otherTag = "_BAJA" ;
					break;
				}
				case MyAppRGIAJ.DOC_CERT: {
					otherTag = "_CERT" ;
					break;
				}
			}			
			SimpleDateFormat df = new SimpleDateFormat("yyMMdd_HHmmss", Locale.UK);
			Calendar c = Calendar.getInstance();
			// With NIF N and DOC_BAJA this gives MyImages/AutoprohibidosN_ plus the yyMMdd_HHmmss
			// stamp plus _BAJA.pdf under the app directory.
			String mediaFileName = imagePath.getAbsolutePath() + "/Autoprohibidos" + x509nif + "_" + df.format(c.getTime()) + otherTag + ".pdf";			
		    
		    myPdfDoc.setFileName(mediaFileName);
		    	    
		}else{
			// Turning signing off here also keeps netConnDownload from calling FirmarPDF.
			modeSignON = false; 	
			myPdfDoc.setFileName("");		
		}
		
		((MyAppRGIAJ) getApplicationContext()).setpdfDoc(myPdfDoc);		
	}
	
	
	/**
	 * Captura el evento producido al pulsar el botón de retorno de la terminal.
	 * @param keyCode Código de la tecla pulsada.
	 * @param event Evento producido.
	 * @return Devuelve true cuando el evento es consumido.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		
			if (m_success)
			{
			     Intent errorIntent = new Intent(Paso03_OperacionesDNIe30.this, Paso00_AppMain.class);
			     startActivity(errorIntent);

			     finish();

			}else{
				onBackPressed();			
			}
			// false is returned even though the back key was acted on.
			return false;
		}else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Creación de la actividad prinicpal.<p>
	 * En caso positivo muestra los datos personales.
	 * @param savedInstanceState Estado de guardado de la actividad.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.step03_dnie_lectura);

		m_success = false;
		myContext = this;
		
		// Clearing the NDEF push message and callback keeps this activity from pushing data to
		// another device while the card is near.
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
		nfc.setNdefPushMessage(null, this);
		nfc.setNdefPushMessageCallback(null, this);
		mFontTypeBold = Typeface.createFromAsset(myContext.getAssets(), "fonts/NeutraText-Demi.otf");  
		mFontType = Typeface.createFromAsset(myContext.getAssets(), "fonts/NeutraText-Book.otf");  
				  	
		TextView result1 = (TextView)findViewById(R.id.result1); result1.setVisibility(View.VISIBLE); result1.setTypeface(mFontTypeBold);
		TextView activity_TITLE = (TextView)findViewById(R.id.activity_TITLE); activity_TITLE.setTypeface(mFontTypeBold);
		TextView result2 = (TextView)findViewById(R.id.result2); result2.setVisibility(View.GONE); result2.setTypeface(mFontType);
		TextView resultinfo = (TextView)findViewById(R.id.resultinfo); resultinfo.setVisibility(View.GONE); resultinfo.setTypeface(mFontType);
		((ImageView)findViewById(R.id.resultimg)).setImageResource(R.drawable.checked_false);
		findViewById(R.id.resultimg).setVisibility(View.GONE);
		
		
		
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
		// Signing is on when the preference has never been saved.
		modeSignON = prefs.getBoolean("juego_setting_signpdf", true);		

				
		canDnie = ((MyAppRGIAJ) getApplicationContext()).getCAN(); 

		// On the NFC path onStart replaces this dialog; otherwise this is the one updateStatus
		// shows.
		progressDlg = new ProgressDialog(myContext);
		
		findViewById(R.id.Btn_BACK).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (m_success){
						     Intent errorIntent = new Intent(Paso03_OperacionesDNIe30.this, Paso00_AppMain.class);
						     startActivity(errorIntent);
						}
						else	
						onBackPressed();
						
						// Runs in both branches; on the back path onBackPressed has already
						// finished the activity.
						finish();
					}
				});
		
		// Prepare Password Dialog
        PasswordUI.setPasswordDialog(new MyPasswordDialog(this, true));                
				
		// Lanzar la comunicación a la red (una vez finalizado el flujo NFC)	
		this._networkfragment = new NetworkCommunicationFragment();
		// Registering the listener now means the swap in doNotify needs no further setup.
		_networkfragment.setNetListener(this);
		
	}

	/**
	 * Back always starts CAN selection and closes this activity, instead of popping the fragment
	 * back stack.
	 */
	@Override
	public void onBackPressed() {
	      Intent errorIntent = new Intent(Paso03_OperacionesDNIe30.this, Paso02_SeleccionCAN.class);
	      startActivity(errorIntent);
	      finish();
	}


	/**
	 * Stamps and renders the PDF, then signs it with each key store entry that is a certificate
	 * entry and whose alias contains "firma" in any case. The signature uses the entry's key with
	 * no password, SHA-256 and CMS, with a fixed reason and the city as location. Every match
	 * signs the same input into the same output, so the last match decides the file. With no match
	 * it throws. On success the generator points to the signed file.
	 */
	private void FirmarPDF(KeyStore keyStore) throws Exception {

		try {

			// generar PDF

			textoProcessDlg = "Creando documento...";
			// The text field is set before posting, because updateStatus reads it when it runs.
			myHandler.post(updateStatus);

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss", Locale.UK);
			Calendar c = Calendar.getInstance();
			myPdfDoc.SetTimeStamp(df.format(c.getTime()));
			myPdfDoc.GeneratePDF();
			
			String infile = myPdfDoc.getFileName();
			
			// For example, AutoprohibidosN_x.pdf becomes AutoprohibidosN_x_sig.pdf; every ".pdf"
			// in the path is replaced, not just the ending.
			String outfile = myPdfDoc.getFileName().replace(".pdf", "_sig.pdf");
			
			// Used only when keyStore is null, and that case throws just below.
			String providerName = "TCFNMTJCAProvider";
			if (keyStore != null) {
				Provider p = keyStore.getProvider();				
				providerName = p.getName();
			}
			
			textoProcessDlg = "Firmando PDF...";
			myHandler.post(updateStatus);

			if (keyStore == null) {
				throw new Exception("No se han encontrado certificados en el DNI electr\u00c3\u00b3nico.");
			}
			
			Enumeration<String> aliases = keyStore.aliases();
			boolean todoOk=false;
			while(aliases.hasMoreElements()){
				
				String alias = aliases.nextElement();

				PrivateKey pk = null;				
				if(keyStore.isCertificateEntry(alias) && alias.toLowerCase().contains("firma")) {
					
				    pk = (PrivateKey) keyStore.getKey(alias,null);
				    Certificate[] chain = keyStore.getCertificateChain(alias);
				    
			        PDFSignature pdfSign = new PDFSignature();
	
			    	pdfSign.sign(null, 
			    			infile, 
			    			outfile, 
			    			chain, 
			    			pk, 
			    			"SHA-256", 
			    			providerName, 
			    			MakeSignature.CryptoStandard.CMS, 
			    			"Solicitud RGIAJ", 
			    			myPdfDoc.getCity());
	
			    	// Set only after sign returns, so a failing signature skips the flag and
			    	// propagates.
			    	todoOk=true;
				}
			}

			if(!todoOk) throw new Exception("No se ha podido realizar ninguna firma. Clave privada no encontrada."); 
			
		    
			myPdfDoc.setFileName(outfile);
			((MyAppRGIAJ) getApplicationContext()).setpdfDoc(myPdfDoc);			
				    		    
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown unchanged, so netConnDownload can still tell a CancelledOperationException
			// from other failures.
			throw e;
		}
	}
	
		
	/**
	 * Shows the NFC progress dialog if it is hidden, and sets the certificate-loading title,
	 * message and fonts. It also writes to progressDlg, which on the NFC path is the same dialog.
	 * It needs myNetProgressDialog to have been built in onStart.
	 */
	final Runnable updateStatusDlg = new Runnable() {
		public void run() {
			if (!myNetProgressDialog.isShowing())
			{
				myNetProgressDialog.show();		
			}
			myNetProgressDialog.setTitle(getString(R.string.app_name));
			myNetProgressDialog.setMessage(getString(R.string.process_msg_cargandocerts));
			
			((TextView)myNetProgressDialog.getProgressDialog().findViewById(R.id.textView0)).setTypeface(mFontTypeBold);
			((TextView)myNetProgressDialog.getProgressDialog().findViewById(R.id.textView1)).setTypeface(mFontType);
			((TextView)progressDlg.findViewById(R.id.textView0)).setText(getString(R.string.app_name));
			((TextView)progressDlg.findViewById(R.id.textView1)).setText(getString(R.string.process_msg_cargandocerts));
		}
	};
			
	/**
	 * The first time, shows progressDlg with the custom layout and fonts, making the window
	 * background transparent before showing it. Each run then sets the second line to
	 * textoProcessDlg.
	 */
	final Runnable updateStatus = new Runnable() {
		public void run() {
			if (!progressDlg.isShowing())
			{
				progressDlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				progressDlg.show();		
				progressDlg.setContentView(R.layout.progressdialog);
				((TextView)progressDlg.findViewById(R.id.textView0)).setTypeface(mFontTypeBold);
				((TextView)progressDlg.findViewById(R.id.textView1)).setTypeface(mFontType);
			}
			((TextView)progressDlg.findViewById(R.id.textView1)).setText(textoProcessDlg);
		}
	};

	/**
	 * Written just before each post of updateStatus and read when that Runnable runs.
	 */
	private String textoProcessDlg;
	
	/**
	 * NFC is checked on every resume, so coming back from settings with NFC still off asks again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
		if (!nfc.isEnabled())
			myHandler.post(askForEnablingNFC);
	}
	
	/**
	 * Non-cancelable alert. The positive button opens NFC settings and keeps this activity, so
	 * onResume checks again on return. The negative button closes the dialog and goes to CAN
	 * selection.
	 */
	final Runnable askForEnablingNFC = new Runnable() {
		public void run() {
			//ordenar un alert
			AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
			builder.setMessage(getString(R.string.nfc_disabled))
			       .setCancelable(false)
			       .setPositiveButton(getString(R.string.nfc_configuration), new DialogInterface.OnClickListener() {
			           public void onClick(final DialogInterface dialog, final int id) {
			               final Intent callNFCSettingIntent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
			               startActivity(callNFCSettingIntent);
			           }
			       });
			builder.setNegativeButton(getString(R.string.gps_cancel), new DialogInterface.OnClickListener() {
			           public void onClick(final DialogInterface dialog, final int id) {
			                dialog.cancel();
			      			onBackPressed();	     
			      			// onBackPressed has already called finish, so this call adds nothing.
			      			finish();
			           }
			       });
			final AlertDialog alert = builder.create();
			alert.show();

		}
	};
	

}
//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////
