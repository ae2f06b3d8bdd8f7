package com.belbelor;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * GPSUtils makes its own Geocoder, while ShadowGeocoder's addresses are per instance (and it can't
 * be extended): this one answers every Geocoder with an address in the city set here.
 */
@Implements(Geocoder.class)
public class ShadowCityGeocoder {
	static String city;

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		Address address = new Address(Locale.getDefault());
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		address.setLocality(city);
		return Collections.singletonList(address);
	}
}
