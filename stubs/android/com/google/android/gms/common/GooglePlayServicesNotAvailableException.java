// Stand-in for com.google.android.gms.common.GooglePlayServicesNotAvailableException of Google Play services
// (play-services-basement): Play services missing for good. The stand-in services are always there, so nothing throws it.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
