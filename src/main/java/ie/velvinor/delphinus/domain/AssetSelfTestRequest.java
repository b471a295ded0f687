/*
 * Carries an _id and an enabled flag for a self-test request; the no-argument constructor leaves
 * both null until the setters fill them.
 */
package ie.velvinor.delphinus.domain;

public class AssetSelfTestRequest {

    private String _id;
    private Boolean enabled;

    public AssetSelfTestRequest(String _id, Boolean enabled) {
        this._id = _id;
        this.enabled = enabled;
    }

    public AssetSelfTestRequest() {

    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
