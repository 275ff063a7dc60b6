// Stand-in for AMap's geocoding service (not served by any registry): the type of the listener's
// reverse-geocoding callback. Nothing here asks for reverse geocoding, so none is ever made.
package com.amap.api.services.geocoder;

public class RegeocodeResult {

    private RegeocodeResult() {
    }
}
