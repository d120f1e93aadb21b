package kr.co.mellevan.mobileams.entity;

/**
 * One device of the server's camera device list (request 1003): model, Android release and the
 * enabled flag.
 */
public class CameraEnabledDeviceItemInfo {
    private String mModel;
    private String mVersion;
    private String mEabled;

    public CameraEnabledDeviceItemInfo() {}
    public void setModel(String model) { mModel = model; }
    public String getModel() { return mModel; }
    public void setVersion(String version) { mVersion = version; }
    public String getVersion() { return mVersion; }
    public void setEabled(String eabled) { mEabled = eabled; }
    public String getEabled() { return mEabled; }
}
