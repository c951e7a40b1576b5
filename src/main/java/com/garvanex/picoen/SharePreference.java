/*
 * Reads and writes the FCM token string in the app's default shared preferences under the key
 * fcm_token. Reading returns an empty string when nothing has been stored.
 */
package com.garvanex.picoen;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharePreference {
    public static final String FcmToken = "fcm_token";

    public static String getFcmToken(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(FcmToken, "");
    }

    public static void setFcmToken(Context context, String fcmToken){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(FcmToken, fcmToken).commit();
    }
}
