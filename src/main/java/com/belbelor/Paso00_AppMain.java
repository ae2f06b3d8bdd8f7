/*
 * Serves as the home screen. On creation it subscribes to the "all" messaging topic. If the launch
 * extras carry a new notification, it stores that notification in the local database and opens the
 * notifications list. It also shows the app version and asks for missing runtime permissions.
 * Layout buttons call the ExecuteOption methods to open the other screens. Each onResume reads the
 * "com.sp.main_preferences" file to enable or dim button4 and to set the unread icon. It also
 * registers the receiver built in onCreate, which updates the same icon on NOTIFICATION_EVENT
 * broadcasts; bReceiverRegistered pairs that registration with the single unregister in onDestroy.
 */
package com.belbelor;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belbelor.data.DBHelper;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import pub.devrel.easypermissions.EasyPermissions;

public class Paso00_AppMain extends Activity {

	/**
	 * These keys name entries in the "com.sp.main_preferences" file, which both this screen and
	 * Paso00_DatosContacto read and write.
	 */
	public static final String FOLDER_MAIN = "AppDnieRGIAJ";
	public static final String FOLDER_IMAGES = "MyImages";
	public static final String FOLDER_DOCS = "Enviados";
	public static final String PREF_ACCOUNT_AUTHORITATION = "accountAuth";
	public static final String PREF_ACCOUNT_NAME = "accountName";
	public static final String PREF_ACCOUNT_DESTINATION = "accountDest";
	public static final String PREF_ACCOUNT_TOKEN = "accountToken";
	public static final String PREF_ACCOUNT_USER = "accountUser";
	public static final String AUTHORITY = "com.belbelor.fileprovider";
	public static final String URL_RGIAJ = "http://www.ordenacionjuego.es/es/rgiaj";
	public static final int BOOL_NO_ENVIADO = 0;
	public static final int BOOL_ENVIADO    = 1;

	public static final int MAIL_INTENT = 32;
	public static final int PDF_VIEWER = 16;
	public static final String MIME_TYPE_PDF = "application/pdf";

	public static final int RC_HANDLE_GMS = 9001;
	/**
	 * RC_HANDLE_PERMISSIONS tags the batch request made in requestPermissions, so a permission
	 * result can be matched to it.
	 */
	public static final int RC_HANDLE_PERMISSIONS = 1001;
	public static final int RC_HANDLE_ACCOUNTS_PERM = 3;
	public static final int RC_HANDLE_CAMERA_PERM = 2;
	/**
	 * Holds the five permissions that onCreate checks through hasPermissions and that
	 * requestPermissions asks for together in one request.
	 */
	public static final String [] PERMISSIONS_REQUIRED = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
	/**
	 * Becomes true only after registerReceiver succeeds in onResume and is cleared in onDestroy,
	 * so the receiver is registered at most once and unregistered only when registered.
	 */
	private boolean bReceiverRegistered = false;

	/**
	 * MESSAGE_NEW_NOTIFICATION must hold the string "true" (any case) in the launch extras before
	 * onCreate stores the MESSAGE_TITLE and MESSAGE_TEXT values.
	 */
	public static final String MESSAGE_NEW_NOTIFICATION = "msg_NewNotification";
	public static final String MESSAGE_TITLE = "msg_Title";
	public static final String MESSAGE_TEXT  = "msg_Text";
	public static final String MESSAGE_DATE  = "msg_Date";

	private BroadcastReceiver mRegistrationBroadcastReceiver;
	/**
	 * Serves both as the broadcast action the receiver filters on and, through
	 * SETTING_NEWS_AVAILABLE, as the boolean extra and preference that drive the unread icon.
	 */
	public static String NOTIFICATION_EVENT    = "NOTIFICATIONEVENT";
	public static final String SETTING_NEWS_AVAILABLE = "rgiaj_setting_news_available";
	public static final String STARTED_FROM_NOTIFICATION = "FromNotification";
	public static final int GCM_EDCAM_ALERT = 131313;

	/**
	 * The ExecuteOption methods take a View so they fit the signature of onClick handlers named in
	 * the layout; each one only starts another screen.
	 */
	public void ExecuteOption1(View vw) {
		Intent intent = new Intent(this, HelpFragment_Activity.class);
		startActivity(intent);
	}
	public void ExecuteOption2(View vw)
	{
		Intent intent = new Intent(this, Mail01_Config_firebase.class);
		startActivity(intent);
	}
	public void ExecuteOption4(View vw)
	{
		// This screen is the only one started for a result here, with request code 1.
		startActivityForResult(new Intent(this, Paso00_DatosContacto.class), 1);
	}
	public void ExecuteOption5(View vw) {
		Intent intent = new Intent(this, ActivityDocsSent_01_list.class);
		startActivity(intent);
	}
	public void ExecuteOption6(View vw) {
		startActivity(new Intent(this, ActivityConfiguration.class));
	}
	public void ExecuteOption7(View vw) {
		Intent intent = new Intent(this, ActivityNotifications_01_list.class);
		startActivity(intent);
	}

	/**
	 * Stays true for 2000 ms after a first back press; onBackPressed reads it.
	 */
	private boolean doubleBackToExitPressedOnce = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// Wrapping the whole setup means any exception is printed and the screen stays open, but
		// every step after the failing one is skipped.
		try {
			FirebaseMessaging.getInstance().subscribeToTopic("all");
			FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
				@Override
				public void onSuccess(InstanceIdResult instanceIdResult) {
					String newToken = instanceIdResult.getToken();
					// Logs only whether a token arrived, never the token itself.
					Log.d(getClass().getName(), "Refreshed token received: " + (newToken != null));
				}
			});
			// Si se ha pulsado sobre la notificación o viene el mensaje
			// mostramos un icono indicando que hay mensajes pendientes sin leer
			if (getIntent() != null) {
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					boolean bDoReceiver = false;
					// Uses a default of "false" so a missing key still gives a string to compare.
					// For example, "TRUE" passes and "yes" does not.
					if (extras.getString(MESSAGE_NEW_NOTIFICATION, "false").compareToIgnoreCase("true") == 0) {
						bDoReceiver = true;
					}
					if (bDoReceiver) {
						try {
							String title = extras.getString(MESSAGE_TITLE);
							String body = extras.getString(MESSAGE_TEXT);
							// The stored date is the current time in milliseconds as a decimal
							// string, not a time taken from the message.
							String sms_date = String.valueOf(System.currentTimeMillis());
							String contactName = getResources().getString(R.string.app_name);
							findViewById(R.id.notificationIcon).setVisibility(View.VISIBLE);
							DBHelper dbh = new DBHelper(this);
							// The message is saved with the app name as its sender before the list
							// opens, so the list can already show it.
							dbh.insertMessageInfo(sms_date, contactName, title, body);
							// Si se ha llegado desde el mensaje de notifiaccion se ejecuta
							Intent intent = new Intent(this, ActivityNotifications_01_list.class);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
			Typeface tpFaceText = Typeface.createFromAsset(getAssets(), "fonts/NeutraText-Book.otf");
			TextView tvVersion = (TextView) findViewById(R.id.versionTextView);
			tvVersion.setTypeface(tpFaceText);
			// If the package lookup fails, the label is hidden instead of showing the title
			// without a version.
			try {
				PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				tvVersion.setText(getString(R.string.app_title_version) + " " + pinfo.versionName);
			} catch (Exception ex) {
				tvVersion.setVisibility(View.INVISIBLE);
			}
			// Only built here. onResume registers it, and a broadcast without the extra hides the
			// icon because the extra defaults to false.
			mRegistrationBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// checking for type intent filter
					if (intent != null && intent.getAction() != null && intent.getAction().equals(NOTIFICATION_EVENT)) {
						boolean bNewsAvailable = intent.getBooleanExtra(SETTING_NEWS_AVAILABLE, false);
						if (bNewsAvailable) {
							findViewById(R.id.notificationIcon).setVisibility(View.VISIBLE);
						}
						else{
							findViewById(R.id.notificationIcon).setVisibility(View.INVISIBLE);
						}
					}
				}
			};

			// Requests permissions if even one of the five is missing.
			if (!hasPermissions(this, PERMISSIONS_REQUIRED)) {
				// Algún permiso no concedido
				requestPermissions();
			}
		}catch(Exception ex){ ex.printStackTrace(); }
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// onResume registered it once for this screen
		if (bReceiverRegistered) {
			// The flag guards this call, because unregisterReceiver throws
			// IllegalArgumentException for a receiver that is not registered.
			unregisterReceiver(mRegistrationBroadcastReceiver);
			bReceiverRegistered = false;
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Defaults are null so that missing name and user entries can be detected below.
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
		String defVal = null;
		String nombre = sharedPreferences.getString(PREF_ACCOUNT_NAME, defVal);
		String token = sharedPreferences.getString(PREF_ACCOUNT_USER, defVal);
		// The destination is written just below, so a first resume already has it.
		String mailDest  = sharedPreferences.getString(PREF_ACCOUNT_DESTINATION, this.getString(R.string.psswd_dialog_mailfinaldestination));
		boolean bNewsAvailable = sharedPreferences.getBoolean(SETTING_NEWS_AVAILABLE, false);
		SharedPreferences.Editor spe = sharedPreferences.edit();
		// Overwrites the destination with the resource string on every resume. Since the read
		// above uses the same default, only nombre and token can be null in the check below.
		spe.putString(PREF_ACCOUNT_DESTINATION,this.getString(R.string.psswd_dialog_mailfinaldestination));
		spe.apply();

		// If either stored value is missing, button4 is dimmed to 25% opacity and disabled, and a
		// toast explains why.
		if (nombre == null || token == null || mailDest == null) {
			Toast.makeText(this, getString(R.string.str_autoriz_descript0), Toast.LENGTH_SHORT).show();
			findViewById(R.id.button4).setAlpha(0.25f);
			findViewById(R.id.button4).setEnabled(false);
		}
		else {
			findViewById(R.id.button4).setAlpha(1.0f);
			findViewById(R.id.button4).setEnabled(true);
		}
		// The icon is set from the stored flag each time the screen returns, not only when a
		// broadcast arrives.
		if (bNewsAvailable) {
			findViewById(R.id.notificationIcon).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(R.id.notificationIcon).setVisibility(View.INVISIBLE);
		}
		// If registering throws, the flag stays false, so the next onResume tries again.
		if (!bReceiverRegistered) {
			try{
				IntentFilter filter = new IntentFilter(NOTIFICATION_EVENT);
				registerReceiver(mRegistrationBroadcastReceiver, filter);
				bReceiverRegistered = true;
			}
			catch(Exception ex){
				bReceiverRegistered = false;
				Log.e("Paso00_AppMain","Error registering receiver = "+ex.getMessage());
			}
		}
	}

	/**
	 * Returns false at the first permission that is not granted. A null context, a null array or
	 * an empty array all return true.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		if (context != null && permissions != null) {
			for(String permission : permissions) {
				if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	public void requestPermissions(){
		// shouldShowRequestPermissionRationale is false both for a permission never asked and for
		// one denied with "don't ask again". So the request goes out unless a rationale is pending
		// for all five. On a first launch all five are false and the request is sent.
		if (!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) ||
				!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) ||
				!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) ||
				!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) ||
				!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))) {
			ActivityCompat.requestPermissions(this, PERMISSIONS_REQUIRED, RC_HANDLE_PERMISSIONS);
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Hands the results to EasyPermissions with this activity as the receiver of its
		// callbacks.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,this);
	}

	@Override
	public void onBackPressed() {
		// A second press within 2000 ms moves the task to the back instead of finishing the
		// activity. For example, presses at 0 s and 1.5 s leave the app, while presses at 0 s and
		// 2.5 s only show the toast again.
		if (doubleBackToExitPressedOnce) {
			moveTaskToBack(true);
			return;
		}
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "Pulse de nuevo VOLVER para salir...", Toast.LENGTH_SHORT).show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run(){
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}
}
