/*
 * Routes each launch by one stored flag in the package-named preferences file, then finishes at
 * once so Back does not return to this empty screen.
 */
package kaz.aircleaner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.ui.PrefsHelper;

/**
 * The launcher and the target of the push notification. It shows nothing: it opens TermsActivity
 * until the terms are accepted, HomeActivity after that, and finishes.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // TermsActivity stores this flag when Accept is tapped.
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        Intent intent;
        // A missing flag reads as false, so a first launch opens the terms.
        if (preferences.getBoolean(PrefsHelper.termsAndConditionsKey(this), false))
            intent = new Intent(this, HomeActivity.class);
        else
            intent = new Intent(this, TermsActivity.class);
        startActivity(intent);
        finish();
    }
}
