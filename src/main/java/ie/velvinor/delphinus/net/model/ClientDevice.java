/*
 * Carries a device's OS version, SDK level, type and model string as received over the network,
 * and converts them into a DeviceDiagnostics object.
 */
package ie.velvinor.delphinus.net.model;

import ie.velvinor.delphinus.util.DeviceDiagnostics;

public class ClientDevice {
    private String osVersion;
    /**
     * A primitive int, so it reads 0 when it was never set.
     */
    private int sdk;
    private String deviceType;
    private String modelAndProduct;

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public int getSdk() {
        return sdk;
    }

    public void setSdk(int sdk) {
        this.sdk = sdk;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getModelAndProduct() {
        return modelAndProduct;
    }

    public void setModelAndProduct(String modelAndProduct) {
        this.modelAndProduct = modelAndProduct;
    }

    /**
     * Returns a new DeviceDiagnostics holding these four values, so the app's own instance from
     * DeviceDiagnostics.getInstance() keeps this device's details.
     */
    public DeviceDiagnostics toDeviceDiagnostics(){
        // Each call builds a separate object, so later changes to the result do not touch this
        // ClientDevice.
        DeviceDiagnostics deviceDiagnostics = new DeviceDiagnostics();
        deviceDiagnostics.setDeviceType(deviceType);
        deviceDiagnostics.setModelAndProduct(modelAndProduct);
        deviceDiagnostics.setOsVersion(osVersion);
        deviceDiagnostics.setSdk(sdk);

        return deviceDiagnostics;
    }
}
