package ie.velvinor.delphinus.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Keeps the latest environment and orientation readings as text, shared through static fields so
 * a photo ping can copy them when it is built. Each field stays null until its sensor reports.
 * Humidity is in percent, temperature in degrees Celsius and pressure in hPa; pitch, roll and yaw
 * (azimuth) are in degrees, taken from the rotation vector.
 */
public class DelphinusSensorStateListener implements SensorEventListener {

    public static volatile String humidity;
    public static volatile String temperature;
    public static volatile String pressure;
    public static volatile String pitch;
    public static volatile String roll;
    public static volatile String yaw;

    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                humidity = String.valueOf(event.values[0]);
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
            case Sensor.TYPE_TEMPERATURE:
                temperature = String.valueOf(event.values[0]);
                break;
            case Sensor.TYPE_PRESSURE:
                pressure = String.valueOf(event.values[0]);
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                SensorManager.getOrientation(rotationMatrix, orientation);
                yaw = String.valueOf((float) Math.toDegrees(orientation[0]));
                pitch = String.valueOf((float) Math.toDegrees(orientation[1]));
                roll = String.valueOf((float) Math.toDegrees(orientation[2]));
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
