/*
 * Stand-in for Google Play services on a device (availability, sign-in, OAuth tokens), written for
 * this project from the calls its code makes; it is not part of any Google library.
 */
package com.google.android.gms.standin;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.api.Status;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A STAND-IN for Google Play services on a device (availability, sign-in, OAuth tokens), for a
 * host that has none, such as Robolectric. It is not part of any Google library.
 *
 * Until install() is called, each method hands over to the real library, as on a device. Once
 * installed, Play services count as available, signIn(email) signs an account in and returns the
 * data the sign-in screen would hand back, and credentials made by usingOAuth2 take their tokens
 * from issueToken: a token for a signed-in account, and for any other account the
 * UserRecoverableAuthException that asks the user to grant access.
 */
public final class PlayServicesStandIn {
    private static volatile boolean installed;
    private static final Set<String> signedIn = Collections.synchronizedSet(new HashSet<String>());

    private PlayServicesStandIn() {
    }

    public static void install() {
        installed = true;
    }

    /** Back to the real library; signs every account out. */
    public static void uninstall() {
        installed = false;
        signedIn.clear();
    }

    /** As GooglePlayServicesUtilLight.isGooglePlayServicesAvailable; SUCCESS once installed. */
    public static int isGooglePlayServicesAvailable(Context context, int versionCode) {
        // Once installed, context and versionCode are not looked at; the library's check compares
        // the device's Play services with versionCode.
        if (installed)
            return ConnectionResult.SUCCESS;
        return GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context, versionCode);
    }

    /**
     * Signs the account in and returns the result data of the sign-in screen, which
     * GoogleSignIn.getSignedInAccountFromIntent reads.
     */
    public static Intent signIn(String email) {
        signedIn.add(email);
        return new Intent()
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account(email, "com.google")));
    }

    public static void signOut(String email) {
        signedIn.remove(email);
    }

    /**
     * As GoogleAccountCredential.usingOAuth2; once installed, the credential's tokens come from
     * issueToken instead of the device's Play services.
     */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        if (!installed)
            return GoogleAccountCredential.usingOAuth2(context, scopes);
        return new GoogleAccountCredential(context, "oauth2:" + TextUtils.join(" ", scopes)) {
            @Override
            public String getToken() throws IOException, GoogleAuthException {
                return issueToken(getSelectedAccountName(), getScope());
            }
        };
    }

    /**
     * The OAuth token of a signed-in account (see tokenFor). Another account has not granted
     * access: the exception carries the intent of the screen that would ask for it.
     */
    public static String issueToken(String accountName, String scope) throws UserRecoverableAuthException {
        if (accountName == null || !signedIn.contains(accountName)) {
            // The intent carries an action of this stub instead of the Play services consent
            // screen that the library's exception holds.
            Intent grant = new Intent("com.google.android.gms.standin.GRANT_ACCESS")
                    .putExtra("authAccount", accountName)
                    .putExtra("scope", scope);
            throw new UserRecoverableAuthException("NeedPermission", grant);
        }
        return tokenFor(accountName);
    }

    /** The token issued to an account, as a stand-in Drive server expects it after "Bearer ". */
    public static String tokenFor(String accountName) {
        return "standin." + accountName;
    }
}
