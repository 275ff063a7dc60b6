// Stand-in for the AMap location SDK (not served by any registry): a fix with the city and address
// the framework's Geocoder found for it.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private String city = "";
    private String address = "";

    public AMapLocation(Location location) {
        super(location);
    }

    public String getCity() {
        return city;
    }

    void setCity(String city) {
        this.city = city == null ? "" : city;
    }

    public String getAddress() {
        return address;
    }

    void setAddress(String address) {
        this.address = address == null ? "" : address;
    }
}
