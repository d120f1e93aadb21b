/*
 * Plain holder pairing a message code with its message text; both fields stay null until their
 * setters are called.
 */
package kr.co.mellevan.mobileams.entity;

public class CommMessageItemInfo {
    private String mMessageCode;
    private String mMessage;

    public CommMessageItemInfo() {}
    public void setMessageCode(String code) { mMessageCode = code; }
    public String getMessageCode() { return mMessageCode; }
    public void setMessage(String message) { mMessage = message; }
    public String getMessage() { return mMessage; }
}
