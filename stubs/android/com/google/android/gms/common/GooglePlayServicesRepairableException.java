// Stand-in for com.google.android.gms.common.GooglePlayServicesRepairableException of Google Play services
// (play-services-basement): Play services the user could repair. The stand-in services are always there, so nothing throws it.
package com.google.android.gms.common;

import android.content.Intent;

public class GooglePlayServicesRepairableException extends Exception {

    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message, Intent intent) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
