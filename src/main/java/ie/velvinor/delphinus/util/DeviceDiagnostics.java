package ie.velvinor.delphinus.util;

import android.os.Build;

/**
 * The device details sent with a trip (as its clientDevice). This device's are one shared instance,
 * filled from the running device when first asked for: kernel version with the build's incremental
 * number, API level, device name, and model with product. A trip from another device holds its own.
 */
public class DeviceDiagnostics {

    private static DeviceDiagnostics instance;

    private String osVersion;
    private int sdk;
    private String deviceType;
    private String modelAndProduct;

    public DeviceDiagnostics() {
        osVersion = System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        sdk = Build.VERSION.SDK_INT;
        deviceType = Build.DEVICE;
        modelAndProduct = Build.MODEL + " (" + Build.PRODUCT + ")";
    }

    public static synchronized DeviceDiagnostics getInstance() {
        if (instance == null) {
            instance = new DeviceDiagnostics();
        }
        return instance;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSdk(int sdk) {
        this.sdk = sdk;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setModelAndProduct(String modelAndProduct) {
        this.modelAndProduct = modelAndProduct;
    }
}
