/*
 * Each public handler taking a View can be named by a button's onClick in the layout, and each
 * starts one screen on top of this one or opens the terms page; the shared menu panel is added
 * once in onCreate.
 */
package kaz.aircleaner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ui.MenuFragment;
import app.ui.PrefsHelper;

/**
 * The More tab: opens the screens MenuFragment groups under More. Each of them returns here when
 * it finishes.
 */
public class MoreActivity extends FragmentActivity {

    public void btnAbout_Click(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void btnDevices_Click(View view) {
        startActivity(new Intent(this, DevicesActivity.class));
    }

    public void btnAllergenSettings_Click(View view) {
        Intent intent = new Intent(this, AllergySettingsActivity.class);
        // Any value but 4323 (opened from the alerts screen) and 0 highlights the More tab.
        intent.putExtra("AlllergenKey", 1);
        startActivity(intent);
    }

    public void btnTerms_Click(View view) {
        // The terms are shown as a web page with its title through PrefsHelper, not through an
        // activity of their own.
        PrefsHelper.openWebPage(this, "https://www.vendor-portal.example/terms-of-use", "Terms of Use");
    }

    public void btnHelp_Click(View view) {
        startActivity(new Intent(this, HPA250HomeHelpActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before super.onCreate and setContentView, because it
        // must be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        FragmentManager fm = getSupportFragmentManager();
        // Checked so a recreated activity, whose menu fragment the manager restores, does not get
        // a second one.
        if (fm.findFragmentById(R.id.pnlMenu) == null) {
            fm.beginTransaction()
                    .add(R.id.pnlMenu, new MenuFragment())
                    .commit();
        }
    }
}
