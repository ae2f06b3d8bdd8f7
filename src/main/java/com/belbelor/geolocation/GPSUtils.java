/*
 * Finds the device position and turns it into a locality name. ObtenerCoordenadas checks the
 * fine-location permission and asks the activity for it if it is missing. It then reads which
 * providers are enabled, registers both listeners on the main looper and starts a thread that
 * stores a last-known fix in m_location. Both the listeners and that thread pass positions to
 * getCityFromLocation, which geocodes when a network is active, unregisters both listeners and
 * hands the position and locality to the context cast to MyAppRGIAJ. The provider flags and
 * m_location are shared by the calling thread, the worker thread and the listener callbacks.
 */
package com.belbelor.geolocation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belbelor.MyAppRGIAJ;
import com.belbelor.R;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class GPSUtils {
	/**
	 * Status codes returned by ObtenerCoordenadas; OK only means the lookups were started, not
	 * that a fix was found.
	 */
	public final static  int GPSRETURN_OK = 0;
	public final static  int GPSRETURN_ERR_NOGPS_ENABLED = 1;
	public final static  int GPSRETURN_ERR_NOPERMISSION = 2;

	private Location m_location = null;
	/**
	 * Created on the first call that has permission and reused afterwards; getCityFromLocation
	 * unregisters the listeners only once it exists.
	 */
	private LocationManager locationManager = null;
	
	private Context m_context = null;
	private Activity m_activity = null;
	
	private static String TAG = GPSUtils.class.getName();	
	/**
	 * Set in ObtenerCoordenadas and read later by the worker thread; a call that returns early
	 * leaves the values from the previous call in place.
	 */
	boolean gps_enabled = false;
	boolean network_enabled = false;

	public Location getLocation() {
		return m_location;
	}

	public GPSUtils(Activity iActivity, Context iContext) {
		m_activity = iActivity;
		m_context = iContext;
	}
	
	// Obtener localización GPS.
	// Necesitaremos permisos en ejecución.
	public int ObtenerCoordenadas() {
		
		// Without the permission the request is shown and the call returns at once; nothing here
		// waits for the user's answer, so the caller has to call again after it.
		if( ContextCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_FINE_LOCATION) 
				!= PackageManager.PERMISSION_GRANTED ) {
			requestGPSPermissions();
			return GPSRETURN_ERR_NOPERMISSION;
		}
			
		if(locationManager == null) {
			locationManager = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);			
		}
		
		try {
			// The method continues only with GPS enabled; with GPS off it returns
			// ERR_NOGPS_ENABLED even when the network provider is on.
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				
				gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				Log.i(TAG, "Estado GPS_PROVIDER:     " + gps_enabled + "\n");
				
				network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				Log.i(TAG, "Estado NETWORK_PROVIDER: " + network_enabled + "\n");
			}
			else {
				return GPSRETURN_ERR_NOGPS_ENABLED;
			}
		} catch (Exception ex) {
			// If the provider queries throw, the error is logged and the method goes on with
			// whatever flags are already set.
			if(!gps_enabled)
				Log.e(TAG, "GPS_PROVIDER desactivado. Active GPS para poder obtener localizaci\u00c3\u00b3n.\n"+ex.getMessage());
			if(!network_enabled)
				Log.e(TAG, "NETWORK_PROVIDER desactivado\n"+ex.getMessage());
			ex.printStackTrace();
		}
		
		if (gps_enabled || network_enabled) {
			
			// Zero minimum time and distance mean every update is delivered; the first one handled
			// removes both listeners through getCityFromLocation.
			if (gps_enabled) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGPS, Looper.getMainLooper());
			}

			if (network_enabled) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork, Looper.getMainLooper());
			}
			
			// The last-known fixes are read on a separate thread, so OK is returned before
			// m_location is set, and getLocation called right after may still return null or an
			// older fix.
			Thread threadGPS = new Thread() {
				@Override
				public void run() {
					Location net_loc = null, gps_loc = null;
					
					try {
						
					if (gps_enabled) {
						gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
					if (network_enabled) {
						net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
	
					// se mandan las coordenadas de la mejor fuente de datos, si
					// se ha encontrado ubicación por ambos proveedores, usar
					// la mas reciente			
					if (gps_loc != null && net_loc != null) {
						// Si gps_loc es posterior a net_loc, se usa gps_loc
						if(gps_loc.getTime()  > net_loc.getTime()) {	
							m_location = gps_loc;
						}
						else
							m_location = net_loc;
						// With both fixes present the newer by getTime is kept, e.g. GPS at 1000
						// ms and network at 1500 ms keeps the network fix, and the thread ends
						// here without geocoding.
						return;
					}
	
					// At most one fix is non-null at this point, so these two checks never
					// overwrite each other; with neither, m_location keeps any earlier value.
					if (gps_loc != null) {
						m_location = gps_loc;
					}
					if (net_loc != null) {
						m_location = net_loc;
					}
					
					// Ubicación reciente (menos de 2 minutos de antigüedad)
					if (m_location != null && m_location.getTime() > Calendar.getInstance().getTimeInMillis() - 2 * 60 * 1000) {						
						// Fixes newer than two minutes (120000 ms before now) and older ones are
						// both geocoded; the two branches differ only in the log text.
						getCityFromLocation(m_location);
						Log.d(TAG, "Encontrada ubicaci\u00c3\u00b3n 1 (LAT "+ m_location.getLatitude()+", LON "+ m_location.getLongitude() + ")\n");
					} else if (m_location != null) {
						Log.d(TAG, "Encontrada ubicaci\u00c3\u00b3n 2 (LAT "+ m_location.getLatitude()+", LON "+ m_location.getLongitude() + ")\n");						
						getCityFromLocation(m_location);
					}
					}
					catch(Exception e) {
						// A failure in the thread stops both listeners so no further updates
						// arrive; a failure while removing them is only printed.
						e.printStackTrace();
						try {
							locationManager.removeUpdates(locationListenerGPS);
							locationManager.removeUpdates(locationListenerNetwork);
							Log.e(TAG, "Exception threadGPS.\n"+e.getMessage());
						} 
						catch(Exception exception) {
							exception.printStackTrace();
						}
					}
				}
			};
			threadGPS.start();
		}
		
		return GPSRETURN_OK;
	}

	/**
	 * Each listener geocodes the update it receives; getCityFromLocation then removes both
	 * listeners, so the first update from either provider ends both.
	 */
	LocationListener locationListenerGPS = new LocationListener() {
		public void onLocationChanged(Location location) {
			getCityFromLocation(location);
		}

		public void onProviderDisabled(String provider) {}

		public void onProviderEnabled(String provider) {}

		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			getCityFromLocation(location);
		}

		public void onProviderDisabled(String provider) {}

		public void onProviderEnabled(String provider) {}

		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	/**
	 * Reports only whether some network is active, not whether it reaches the internet; null
	 * network info gives false.
	 */
	public boolean isInternetOn() {
		
		ConnectivityManager connectivityManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetworkInfo != null) { // connected to the internet
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Starts from the default text and replaces it only when a Geocoder exists, a network is
	 * active and the lookup returns an address; a locality that is null is returned as null.
	 */
	public String getCityFromLocation(Location loc) {
		
		String result = "PoblaciÃ³n desconocida";
	
		try {
	
			if(Geocoder.isPresent()) {
				
				Log.d(TAG, "Servicio Geocoder estÃ¡ disponible...");
				Geocoder coder = new Geocoder(m_context, Locale.getDefault());
				List<Address> address;
	
				try {
					if(isInternetOn()) {
						// Only the first match is requested and used; this geocoder call performs
						// network I/O on whichever thread calls it.
						address = coder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);	 
				       
				        if (address.size() > 0) {
				        	System.out.println(address.get(0).getLocality());
				        	result = address.get(0).getLocality();
				        }
					}
					else { // Internet connection is not present
						// No connection is turned into an IOException so it takes the same log
						// path as a failed lookup and keeps the default result.
						throw new java.io.IOException(m_context.getString(R.string.gps_noconnection));
					}				
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, "IOException (getCityFromLocation). " + e.getMessage());
				}
			}
			
			// Removal and delivery run only once ObtenerCoordenadas has created the manager, and
			// the result is delivered even after a failed lookup; a context that is not MyAppRGIAJ
			// makes the cast throw, which the outer catch logs.
			if(locationManager != null) {
				locationManager.removeUpdates(locationListenerNetwork);
				locationManager.removeUpdates(locationListenerGPS);
				((MyAppRGIAJ)m_context).setCity(loc, result);
			}		
		} catch(Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception (getCityFromLocation). " + e.getMessage());
		}		
		
		return result;
	}

	/**
	 * Requests the fine location permission from the user.
	 */
	private void requestGPSPermissions() {
		String[] permissionRequested = { Manifest.permission.ACCESS_FINE_LOCATION };
		// Request code 1 identifies this request in the activity's permission result callback.
		int requestCode = 1;
		ActivityCompat.requestPermissions(m_activity, permissionRequested, requestCode);
	}
}
