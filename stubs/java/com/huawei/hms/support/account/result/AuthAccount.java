// Plain stand-in of HMS com.huawei.hms.support.account.result.AuthAccount for this build.
// Sign-in never succeeds here, so no instance is ever made outside this package.
package com.huawei.hms.support.account.result;

public class AuthAccount {
    private final String idToken;
    private final String email;
    private final String givenName;
    private final String familyName;
    private final String displayName;

    AuthAccount(String idToken, String email, String givenName, String familyName, String displayName) {
        this.idToken = idToken;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.displayName = displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
