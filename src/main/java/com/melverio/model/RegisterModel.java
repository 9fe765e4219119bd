/*
 * Device details sent by saveRegisterInfo; set only through setters, with no getters to read them
 * back.
 */
package com.melverio.model;

public class RegisterModel {
    private String mac;
    private String appVersion;
    private String androidVersion;

    public void setMac(String mac) { this.mac = mac; }

    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

    public void setAndroidVersion(String androidVersion) { this.androidVersion = androidVersion; }
}
