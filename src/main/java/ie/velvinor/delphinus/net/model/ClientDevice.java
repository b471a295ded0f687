package ie.velvinor.delphinus.net.model;

import ie.velvinor.delphinus.util.DeviceDiagnostics;

/**
 * Device details sent with a trip, convertible to the app's DeviceDiagnostics.
 */
public class ClientDevice {
    private String osVersion;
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
     * Does not create a new object. It overwrites the four fields of the instance from
     * DeviceDiagnostics.getInstance() and returns that instance, so anyone holding it sees these
     * values.
     */
    public DeviceDiagnostics toDeviceDiagnostics(){
        DeviceDiagnostics deviceDiagnostics = DeviceDiagnostics.getInstance();
        deviceDiagnostics.setDeviceType(deviceType);
        deviceDiagnostics.setModelAndProduct(modelAndProduct);
        deviceDiagnostics.setOsVersion(osVersion);
        deviceDiagnostics.setSdk(sdk);

        return deviceDiagnostics;
    }
}
