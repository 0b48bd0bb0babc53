/*
 * Static helpers around one private preferences file named after the package. Each key is the
 * package name plus a fixed suffix. The zip code and the use-location flag are read and written
 * under those keys, and one helper opens the web screen with a URL and a description as extras.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import kaz.aircleaner.WebActivity;

public class PrefsHelper {

    public static String loadZipcode(Context context){

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // Returns an empty string when no zip code has been saved.
        return prefs.getString(PrefsHelper.zipcodeKey(context), "");
    }

    public static boolean loadUseLocation(Context context){

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // Use of location reads as false until saveUseLocation has stored a value.
        return prefs.getBoolean(PrefsHelper.useLocationKey(context), false);
    }

    public static void openWebPage(Context context, String url, String sitedescription) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("kaz.aircleaner.URLMESSAGE", url);
        intent.putExtra("kaz.aircleaner.SITEDESCRIPTIONMESSAGE", sitedescription);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The context must be an Activity, because the cast on the next line throws
        // ClassCastException for any other context.
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    public static void saveUseLocation(Context context, boolean useLocation){

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // commit writes synchronously on the calling thread before it returns.
        prefs.edit().putBoolean(PrefsHelper.useLocationKey(context), useLocation).commit();
    }

    public static void saveZipcode(Context context, String zipcode){

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        prefs.edit().putString(PrefsHelper.zipcodeKey(context), zipcode).commit();
    }

    /**
     * With package a.b this yields a.b.locationservicesmsg, and each key helper below follows the
     * same pattern.
     */
    public static String locationMessageKey(Context context){
        return context.getPackageName() + ".locationservicesmsg";
    }

    public static String zipcodeKey(Context context){
        return context.getPackageName() + ".zipcode";
    }

    public static String storedStateKey(Context context){
        return context.getPackageName() + ".storedstate";
    }

    public static String useLocationKey(Context context){
        return context.getPackageName() + ".useLocation";
    }

    public static String termsAndConditionsKey(Context context){
        return context.getPackageName() + ".termsandconditions";
    }
}
