/*
 * Holds an upgrade description: an apk_url, a dialog title and body, and from_version and
 * to_version numbers.
 */
package com.evdavan.aio.bean;

public class UpgradeEntity {

    /**
     * Fields use snake_case while accessors use camelCase, so a field-based mapper such as Gson
     * matches keys like apk_url, not apkUrl.
     */
    private String apk_url;
    private String dialog_body;
    private String dialog_title;
    private int from_version;
    private int to_version;

    public String getApkUrl() {
        return apk_url;
    }

    public String getDialogBody() {
        return dialog_body;
    }

    public String getDialogTitle() {
        return dialog_title;
    }

    public int getFromVersion() {
        return from_version;
    }

    public int getToVersion() {
        return to_version;
    }

    public void setApkUrl(String apk_url) {
        this.apk_url = apk_url;
    }

    public void setDialogBody(String dialog_body) {
        this.dialog_body = dialog_body;
    }

    public void setDialogTitle(String dialog_title) {
        this.dialog_title = dialog_title;
    }

    public void setFromVersion(int from_version) {
        this.from_version = from_version;
    }

    public void setToVersion(int to_version) {
        this.to_version = to_version;
    }
}
