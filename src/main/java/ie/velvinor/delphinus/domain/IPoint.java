/*
 * Lets code read and set a point's speed, which is held as text.
 */
package ie.velvinor.delphinus.domain;

public interface IPoint {
    String getSpeed();

    void setSpeed(String speed);
}
