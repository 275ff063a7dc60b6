// Stand-in for the AMap location SDK (not served by any registry): takes fixes from the
// framework's LocationManager and the city and address from android.location.Geocoder, so the
// host's location stands in for the device.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationManagerProxy {

    private static final String TAG = "LocationManagerProxy";

    private final Context context;
    private final LocationManager locationManager;
    private final List<Request> requests = new ArrayList<Request>();

    private LocationManagerProxy(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.locationManager = (LocationManager) this.context
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    /**
     * Asks for fixes. "gps" uses the GPS provider only; any other provider name ("lbs") uses the
     * network and GPS providers. The last known fix, if any, is delivered first.
     *
     * @param minTime     milliseconds between fixes; -1 asks for a single fix, other values
     *                    below 0 count as 0
     * @param minDistance metres between fixes
     */
    public void requestLocationData(String provider, long minTime, float minDistance,
            AMapLocationListener listener) {
        if (locationManager == null || listener == null) {
            return;
        }
        Request request = new Request(listener, minTime == -1);
        requests.add(request);
        List<String> all = locationManager.getAllProviders();
        List<String> wanted = new ArrayList<String>();
        if (!LocationManager.GPS_PROVIDER.equals(provider)) {
            wanted.add(LocationManager.NETWORK_PROVIDER);
        }
        wanted.add(LocationManager.GPS_PROVIDER);
        Location last = null;
        for (String name : wanted) {
            if (!all.contains(name)) {
                continue;
            }
            try {
                locationManager.requestLocationUpdates(name, Math.max(0, minTime), minDistance,
                        request, Looper.getMainLooper());
                Location known = locationManager.getLastKnownLocation(name);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            } catch (RuntimeException e) {
                // SecurityException without the location permission, or an unknown provider.
                Log.w(TAG, "no updates from " + name + ": " + e);
            }
        }
        if (last != null) {
            request.onLocationChanged(last);
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            Request request = requests.get(i);
            if (request.listener == listener) {
                stop(request);
                requests.remove(i);
            }
        }
    }

    public void destory() {
        for (Request request : requests) {
            stop(request);
        }
        requests.clear();
    }

    private void stop(Request request) {
        request.active = false;
        if (locationManager != null) {
            locationManager.removeUpdates(request);
        }
    }

    /** One listener's registration with the framework. */
    private class Request implements LocationListener {

        final AMapLocationListener listener;
        final boolean once;
        volatile boolean active = true;
        boolean located;

        Request(AMapLocationListener listener, boolean once) {
            this.listener = listener;
            this.once = once;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (once) {
                if (located) {
                    return;
                }
                located = true;
                locationManager.removeUpdates(this);
            }
            final AMapLocation aLocation = new AMapLocation(location);
            // Without a Geocoder on the device, the fix is delivered with an empty city and
            // address; with one, they come from the device's Geocoder. AMap's SDK fills them in
            // from its own location service.
            if (!Geocoder.isPresent()) {
                deliver(aLocation);
                return;
            }
            final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            if (Build.VERSION.SDK_INT >= 33) {
                geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1,
                        new Geocoder.GeocodeListener() {
                            @Override
                            public void onGeocode(List<Address> addresses) {
                                fill(aLocation, addresses);
                                deliver(aLocation);
                            }

                            @Override
                            public void onError(String errorMessage) {
                                Log.w(TAG, "geocoder: " + errorMessage);
                                deliver(aLocation);
                            }
                        });
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        fill(aLocation, geocoder.getFromLocation(aLocation.getLatitude(),
                                aLocation.getLongitude(), 1));
                    } catch (Exception e) {
                        Log.w(TAG, "geocoder: " + e);
                    }
                    deliver(aLocation);
                }
            }, TAG).start();
        }

        private void fill(AMapLocation aLocation, List<Address> addresses) {
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            Address a = addresses.get(0);
            String city = a.getLocality();
            if (city == null) {
                city = a.getSubAdminArea();
            }
            if (city == null) {
                city = a.getAdminArea();
            }
            aLocation.setCity(city);
            StringBuilder address = new StringBuilder();
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                if (a.getAddressLine(i) != null) {
                    address.append(a.getAddressLine(i));
                }
            }
            aLocation.setAddress(address.toString());
        }

        private void deliver(final AMapLocation aLocation) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        listener.onLocationChanged(aLocation);
                    }
                }
            });
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            listener.onStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            listener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.onProviderDisabled(provider);
        }
    }
}
