// Stand-in for com.google.android.gms.maps.model.Marker of Google Play services (play-services-maps):
// a marker the GoogleMap stand-in holds in memory; at most one of a map's markers shows its info window.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> owner;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean visible;
    private float zIndex;
    private boolean infoWindowShown;

    /** Made by the GoogleMap stand-in from the options, into its list of markers. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.visible = options.isVisible();
        this.zIndex = options.getZIndex();
        owner.add(this);
    }

    public void remove() {
        infoWindowShown = false;
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            infoWindowShown = false;
        }
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    /** As on the real map, showing one marker's info window hides the one shown before. */
    public void showInfoWindow() {
        if (!owner.contains(this) || !visible) {
            return;
        }
        for (Marker other : owner) {
            other.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    @Override
    public String toString() {
        return "Marker[" + position + ", title=" + title + ", snippet=" + snippet + ", icon=" + icon
                + (visible ? "" : ", hidden") + "]";
    }
}
