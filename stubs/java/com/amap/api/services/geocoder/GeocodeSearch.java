// Stand-in for AMap's geocoding server (not served by any registry): looks the address up with
// android.location.Geocoder off the main thread and answers on the main thread.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodeSearch {

    private static final String TAG = "GeocodeSearch";
    private static final int MAX_RESULTS = 10;
    /** rCode for a failed look-up; 0 is success. */
    private static final int CODE_FAILED = 1;

    public interface OnGeocodeSearchListener {
        /** result is never null: on failure its list is empty and rCode is not 0. */
        void onGeocodeSearched(GeocodeResult result, int rCode);

        /** Never called: nothing here asks for reverse geocoding. */
        void onRegeocodeSearched(RegeocodeResult result, int rCode);
    }

    private final Context context;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the query's city followed by its location name.
     */
    public void getFromLocationNameAsyn(GeocodeQuery query) {
        String city = query.getCity() == null ? "" : query.getCity();
        String name = query.getLocationName() == null ? "" : query.getLocationName();
        // The city is put in front of the name, and both go to the device's Geocoder as one
        // free-text query. AMap's service instead takes the city as a separate field that limits
        // where it searches.
        final String text = city + name;
        if (!Geocoder.isPresent() || text.trim().length() == 0) {
            answer(null, CODE_FAILED);
            return;
        }
        final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(text, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    answer(addresses, 0);
                }

                @Override
                public void onError(String errorMessage) {
                    Log.w(TAG, "geocoder: " + errorMessage);
                    answer(null, CODE_FAILED);
                }
            });
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    answer(geocoder.getFromLocationName(text, MAX_RESULTS), 0);
                } catch (Exception e) {
                    Log.w(TAG, "geocoder: " + e);
                    answer(null, CODE_FAILED);
                }
            }
        }, TAG).start();
    }

    private void answer(List<Address> addresses, final int rCode) {
        final List<GeocodeAddress> list = new ArrayList<GeocodeAddress>();
        if (addresses != null) {
            for (Address a : addresses) {
                if (a.hasLatitude() && a.hasLongitude()) {
                    list.add(new GeocodeAddress(formatAddress(a),
                            new LatLonPoint(a.getLatitude(), a.getLongitude())));
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGeocodeSearched(new GeocodeResult(list), rCode);
                }
            }
        });
    }

    private static String formatAddress(Address a) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            if (a.getAddressLine(i) != null) {
                text.append(a.getAddressLine(i));
            }
        }
        if (text.length() == 0 && a.getFeatureName() != null) {
            text.append(a.getFeatureName());
        }
        return text.toString();
    }
}
