// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Play services (play-services-maps):
// names the image of a marker or overlay (a drawable resource or a bitmap); nothing renders it here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        return bitmap != null
                ? "BitmapDescriptor[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]"
                : "BitmapDescriptor[resource 0x" + Integer.toHexString(resourceId) + "]";
    }
}
