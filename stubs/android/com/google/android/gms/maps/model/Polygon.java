// Stand-in for com.google.android.gms.maps.model.Polygon of Google Play services (play-services-maps):
// a polygon the GoogleMap stand-in holds in memory, with the outline, holes and colours it was added with.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<Polygon> owner;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes;
    private final int strokeColor;
    private final int fillColor;
    private boolean visible;
    private boolean clickable;
    private float zIndex;

    /** Made by the GoogleMap stand-in from the options, into its list of polygons. */
    public Polygon(PolygonOptions options, List<Polygon> owner) {
        this.owner = owner;
        this.points = new ArrayList<>(options.getPoints());
        this.holes = new ArrayList<>(options.getHoles());
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
        this.visible = options.isVisible();
        this.clickable = options.isClickable();
        this.zIndex = options.getZIndex();
        owner.add(this);
    }

    public void remove() {
        owner.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public List<List<LatLng>> getHoles() {
        return new ArrayList<>(holes);
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }
}
