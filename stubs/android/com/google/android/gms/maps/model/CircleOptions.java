// Stand-in for com.google.android.gms.maps.model.CircleOptions of Google Play services (play-services-maps):
// the centre, radius (metres) and colours of a circle to add, with the real defaults.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    private LatLng center;
    private double radius;
    private float strokeWidth = 10.0f;
    /**
     * Unlike the real class, which has strokeColor(int) and visible(boolean), nothing here changes
     * this or visible, so every circle gets a black stroke and is visible.
     */
    private int strokeColor = 0xff000000;
    private int fillColor = 0x00000000;
    private boolean visible = true;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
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
}
