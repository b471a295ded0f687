// Stand-in for com.google.android.gms.maps.model.Circle of Google Play services (play-services-maps):
// a circle the GoogleMap stand-in holds in memory, with the centre, radius and colours it was added with.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> owner;
    private final LatLng center;
    private final double radius;
    private final int fillColor;
    private boolean visible;

    /** Made by the GoogleMap stand-in from the options, into its list of circles. */
    public Circle(CircleOptions options, List<Circle> owner) {
        this.owner = owner;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.fillColor = options.getFillColor();
        this.visible = options.isVisible();
        owner.add(this);
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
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
}
