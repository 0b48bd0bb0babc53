/*
 * Shows the filter-purchase screen. It hosts a filter-life fragment and the menu fragment, then
 * shows or hides the US and Canadian retailer groups according to the last connected device stored
 * in preferences and the country of the current locale. Each retailer handler builds an intent for
 * PurchaseActivity carrying the retailer and country as enum ordinals and launches it without a
 * transition animation. The same lookup and launch steps are repeated in each branch and handler,
 * so a change to one must be made in every copy.
 */
package kaz.aircleaner;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Locale;

import app.ui.MenuFragment;
import app.ui.PreferenceUtils;

public class FiltersActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must come before setContentView; calling it once content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters);
        // The medium font is applied only to the title and the select-retailer label; the retailer
        // buttons are images.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/HoneywellSans-Medium.otf");
        TextView lblTitle = (TextView)findViewById(R.id.lblTitle);
        TextView lblSelectRetailer = (TextView)findViewById(R.id.lblSelectRetailer);
        lblTitle.setTypeface(typeFace);
        lblSelectRetailer.setTypeface(typeFace);

        /*Fragment filter life*/
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragments it held, so
        // this lookup finds them. The null check keeps a second copy from being stacked in the
        // same container.
        Fragment fragment = fm.findFragmentById(R.id.pnlFilterLife);
        if (fragment == null) {
            fragment = new FilterLifeFragment();
            fm.beginTransaction().add(R.id.pnlFilterLife, fragment).commit();
        }

        /*Menu Fragment*/
        Fragment menuFrag = fm.findFragmentById(R.id.pnlMenu);
        // Same guard for the menu container. Each transaction is committed separately, and commit
        // runs asynchronously, so neither fragment is attached yet when onCreate continues below.
        if (menuFrag == null) {
            menuFrag = new MenuFragment();
            fm.beginTransaction().add(R.id.pnlMenu, menuFrag).commit();
        }

        ImageButton btnTarget = (ImageButton) findViewById(R.id.btnTarget);
        ImageButton btnCanadaTire = (ImageButton) findViewById(R.id.btnCanadaTire);
        LinearLayout aircleaner_us_retailer_ll = (LinearLayout) findViewById(R.id.us_retailers_ll);
        TextView aircleaner_us_retailer_tv = (TextView) findViewById(R.id.us_retailers_tv);
        LinearLayout aircleaner_canada_retailer_ll = (LinearLayout) findViewById(R.id.canada_retailers_ll);
        TextView aircleaner_canada_retailer_tv = (TextView) findViewById(R.id.canada_retailers_tv);
        View separater_view = findViewById(R.id.retailers_separater_view);
        // Three branches keyed on the LastDeviceConnectedKey value, compared ignoring case:
        // "DeviceAg6" first; an empty or missing value, or "DeviceHBA250New", second;
        // "DeviceHBA350" third. Any other stored value matches none of them and leaves every
        // retailer view at its layout visibility. TextUtils.isEmpty is true for null, so the
        // emptiness test also keeps equalsIgnoreCase off a missing value.
        if (!TextUtils.isEmpty(PreferenceUtils.getString(this.getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey")) &&
                PreferenceUtils.getString(this.getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
            // This device shows one US retailer button and hides one Canadian one before the
            // groups are chosen by country.
            btnTarget.setVisibility(View.VISIBLE);
            ((ImageButton)findViewById(R.id.btnLondonDrugs)).setVisibility(View.GONE);
            // The country comes from the configuration locale only. Locale.CANADA and Locale.US
            // give "CA" and "US", compared ignoring case. Example: a phone set to fr_CA shows only
            // the Canadian group, with both group labels and the separator hidden.
            Locale current = getResources().getConfiguration().locale;
            String sCountry = current.getCountry();
            if(sCountry.equalsIgnoreCase(Locale.CANADA.getCountry())){
                aircleaner_canada_retailer_tv.setVisibility(View.GONE);
                aircleaner_us_retailer_tv.setVisibility(View.GONE);
                aircleaner_canada_retailer_ll.setVisibility(View.VISIBLE);
                aircleaner_us_retailer_ll.setVisibility(View.GONE);
                separater_view.setVisibility(View.GONE);
            } else if(sCountry.equalsIgnoreCase(Locale.US.getCountry())){
                aircleaner_canada_retailer_tv.setVisibility(View.GONE);
                aircleaner_us_retailer_tv.setVisibility(View.GONE);
                aircleaner_canada_retailer_ll.setVisibility(View.GONE);
                aircleaner_us_retailer_ll.setVisibility(View.VISIBLE);
                separater_view.setVisibility(View.GONE);
            }else{
                aircleaner_us_retailer_ll.setVisibility(View.VISIBLE);
                aircleaner_us_retailer_tv.setVisibility(View.VISIBLE);
                aircleaner_canada_retailer_ll.setVisibility(View.VISIBLE);
                aircleaner_canada_retailer_tv.setVisibility(View.VISIBLE);
                separater_view.setVisibility(View.VISIBLE);
            }
        }else if(TextUtils.isEmpty(PreferenceUtils.getString(this.getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey")) || (PreferenceUtils.getString(this.getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceHBA250New"))){
            Locale current = getResources().getConfiguration().locale;
            String sCountry = current.getCountry();
            if(sCountry.equalsIgnoreCase(Locale.CANADA.getCountry())){
                // Here Canada hides one Canadian button, the US case hides one US button, and the
                // fallback hides both.
                btnCanadaTire.setVisibility(View.GONE);
                aircleaner_us_retailer_tv.setVisibility(View.GONE);
                aircleaner_canada_retailer_tv.setVisibility(View.GONE);
                aircleaner_canada_retailer_ll.setVisibility(View.VISIBLE);
                aircleaner_us_retailer_ll.setVisibility(View.GONE);
                separater_view.setVisibility(View.GONE);
            } else if(sCountry.equalsIgnoreCase(Locale.US.getCountry())){
                aircleaner_canada_retailer_tv.setVisibility(View.GONE);
                aircleaner_us_retailer_tv.setVisibility(View.GONE);
                aircleaner_canada_retailer_ll.setVisibility(View.GONE);
                aircleaner_us_retailer_ll.setVisibility(View.VISIBLE);
                separater_view.setVisibility(View.GONE);
                btnTarget.setVisibility(View.GONE);
            }else{
                aircleaner_us_retailer_ll.setVisibility(View.VISIBLE);
                aircleaner_us_retailer_tv.setVisibility(View.VISIBLE);
                btnCanadaTire.setVisibility(View.GONE);
                aircleaner_canada_retailer_ll.setVisibility(View.VISIBLE);
                aircleaner_canada_retailer_tv.setVisibility(View.VISIBLE);
                separater_view.setVisibility(View.VISIBLE);
                btnTarget.setVisibility(View.GONE);
            }
        }else if(!TextUtils.isEmpty(PreferenceUtils.getString(this.getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey")) && (PreferenceUtils.getString(this.getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceHBA350"))){
            // For this device, Canada hides one Canadian button, the US case hides three US
            // buttons, and the fallback hides all four of those. These views are looked up again
            // by id rather than through the locals above; btnCanadaTire and btnTarget resolve to
            // the same views.
            Locale current = getResources().getConfiguration().locale;
            String sCountry = current.getCountry();
            if(sCountry.equalsIgnoreCase(Locale.CANADA.getCountry())){
                findViewById(R.id.btnCanadaTire).setVisibility(View.GONE);
                aircleaner_canada_retailer_tv.setVisibility(View.GONE);
                aircleaner_us_retailer_tv.setVisibility(View.GONE);
                aircleaner_canada_retailer_ll.setVisibility(View.VISIBLE);
                aircleaner_us_retailer_ll.setVisibility(View.GONE);
                separater_view.setVisibility(View.GONE);
            } else if(sCountry.equalsIgnoreCase(Locale.US.getCountry())){
                findViewById(R.id.btnBestBuy).setVisibility(View.GONE);
                findViewById(R.id.btnMenards).setVisibility(View.GONE);
                findViewById(R.id.btnTarget).setVisibility(View.GONE);
                aircleaner_us_retailer_tv.setVisibility(View.GONE);
                aircleaner_canada_retailer_ll.setVisibility(View.GONE);
                aircleaner_us_retailer_ll.setVisibility(View.VISIBLE);
                aircleaner_canada_retailer_tv.setVisibility(View.GONE);
                separater_view.setVisibility(View.GONE);
            }else{
                findViewById(R.id.btnCanadaTire).setVisibility(View.GONE);
                findViewById(R.id.btnBestBuy).setVisibility(View.GONE);
                findViewById(R.id.btnMenards).setVisibility(View.GONE);
                findViewById(R.id.btnTarget).setVisibility(View.GONE);
                aircleaner_us_retailer_ll.setVisibility(View.VISIBLE);
                aircleaner_us_retailer_tv.setVisibility(View.VISIBLE);
                aircleaner_canada_retailer_ll.setVisibility(View.VISIBLE);
                aircleaner_canada_retailer_tv.setVisibility(View.VISIBLE);
                separater_view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returning true lets the inflated menu be shown when the window has somewhere to show it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filters, menu);
        return true;
    }

    /**
     * Each handler has the public void (View) shape that a layout onClick attribute requires. This
     * one sends its retailer with the US country.
     */
    public void btnMenards_Click(View view) {
        final Intent purchase = new Intent(FiltersActivity.this, PurchaseActivity.class);
        // ordinal() is the constant's position in its enum declaration, so reordering Retailer or
        // Country constants changes which retailer or country these ints select.
        purchase.putExtra("kaz.aircleaner.RETAILERMESSAGE", PurchaseActivity.Retailer.Menards.ordinal());
        Locale current = getResources().getConfiguration().locale;
        String sCountry = current.getCountry();
        // The country extra is fixed per handler rather than taken from the locale read above: US
        // here and in the next four handlers, CA in the last four.
        purchase.putExtra("kaz.aircleaner.RETAILERCOUNTRY", PurchaseActivity.Country.US.ordinal());
        // FLAG_ACTIVITY_NO_ANIMATION suppresses the new activity's opening transition.
        // overridePendingTransition(0, 0) directly after startActivity clears any pending one, so
        // the switch appears instantly.
        purchase.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(purchase);
        overridePendingTransition(0, 0);
    }

    /**
     * Same steps as the first handler, differing only in the Retailer constant.
     */
    public void btnHoneywell_Click(View view) {
        final Intent purchase = new Intent(FiltersActivity.this, PurchaseActivity.class);
        purchase.putExtra("kaz.aircleaner.RETAILERMESSAGE", PurchaseActivity.Retailer.Honeywell.ordinal());
        Locale current = getResources().getConfiguration().locale;
        String sCountry = current.getCountry();
        purchase.putExtra("kaz.aircleaner.RETAILERCOUNTRY", PurchaseActivity.Country.US.ordinal());
        purchase.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(purchase);
        overridePendingTransition(0, 0);
    }

    /**
     * Same steps again with another US retailer constant. This button is visible only where the
     * branches in onCreate leave it shown.
     */
    public void btnTarget_Click(View view) {
        final Intent purchase = new Intent(FiltersActivity.this, PurchaseActivity.class);
        purchase.putExtra("kaz.aircleaner.RETAILERMESSAGE", PurchaseActivity.Retailer.Target.ordinal());
        Locale current = getResources().getConfiguration().locale;
        String sCountry = current.getCountry();
        purchase.putExtra("kaz.aircleaner.RETAILERCOUNTRY", PurchaseActivity.Country.US.ordinal());
        purchase.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(purchase);
        overridePendingTransition(0, 0);
    }

    /**
     * Same steps with another US retailer constant.
     */
    public void btnBestBuy_Click(View view) {
        final Intent purchase = new Intent(FiltersActivity.this, PurchaseActivity.class);
        purchase.putExtra("kaz.aircleaner.RETAILERMESSAGE", PurchaseActivity.Retailer.Best_Buy.ordinal());
        Locale current = getResources().getConfiguration().locale;
        String sCountry = current.getCountry();
        purchase.putExtra("kaz.aircleaner.RETAILERCOUNTRY", PurchaseActivity.Country.US.ordinal());
        purchase.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(purchase);
        overridePendingTransition(0, 0);
    }


    /**
     * Same steps with another US retailer constant; the country extra is still US.
     */
    public void btnAmazon_Click(View view) {
        final Intent purchase = new Intent(FiltersActivity.this, PurchaseActivity.class);
        purchase.putExtra("kaz.aircleaner.RETAILERMESSAGE", PurchaseActivity.Retailer.Amazon.ordinal());
        Locale current = getResources().getConfiguration().locale;
        String sCountry = current.getCountry();
        purchase.putExtra("kaz.aircleaner.RETAILERCOUNTRY", PurchaseActivity.Country.US.ordinal());
        purchase.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(purchase);
        overridePendingTransition(0, 0);
    }

    /**
     * First of the four Canadian handlers; they differ from the US ones only in the Retailer
     * constant and the CA country ordinal.
     */
    public void btnBestBuyCanada_Click(View view) {
        final Intent purchase = new Intent(FiltersActivity.this, PurchaseActivity.class);
        purchase.putExtra("kaz.aircleaner.RETAILERMESSAGE", PurchaseActivity.Retailer.Bestbuy_canada.ordinal());
        Locale current = getResources().getConfiguration().locale;
        String sCountry = current.getCountry();
        purchase.putExtra("kaz.aircleaner.RETAILERCOUNTRY", PurchaseActivity.Country.CA.ordinal());
        purchase.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(purchase);
        overridePendingTransition(0, 0);
    }
    /**
     * Same steps as the Canadian handler above, with another Canadian retailer constant.
     */
    public void btnAmazonCanada_Click(View view) {
        final Intent purchase = new Intent(FiltersActivity.this, PurchaseActivity.class);
        purchase.putExtra("kaz.aircleaner.RETAILERMESSAGE", PurchaseActivity.Retailer.AmazonCanada.ordinal());
        Locale current = getResources().getConfiguration().locale;
        String sCountry = current.getCountry();
        purchase.putExtra("kaz.aircleaner.RETAILERCOUNTRY", PurchaseActivity.Country.CA.ordinal());
        purchase.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(purchase);
        overridePendingTransition(0, 0);

    }

    /**
     * Same Canadian steps; this button is one of those hidden in several of the branches in
     * onCreate.
     */
    public void btnCanadTire_Click(View view) {
        final Intent purchase = new Intent(FiltersActivity.this, PurchaseActivity.class);
        purchase.putExtra("kaz.aircleaner.RETAILERMESSAGE", PurchaseActivity.Retailer.CanadianTire.ordinal());
        Locale current = getResources().getConfiguration().locale;
        String sCountry = current.getCountry();
        purchase.putExtra("kaz.aircleaner.RETAILERCOUNTRY", PurchaseActivity.Country.CA.ordinal());
        purchase.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(purchase);
        overridePendingTransition(0, 0);

    }

    /**
     * Last Canadian handler; its button is hidden whenever the first device branch runs.
     */
    public void btnLondonDrug_Click(View view) {
        final Intent purchase = new Intent(FiltersActivity.this, PurchaseActivity.class);
        purchase.putExtra("kaz.aircleaner.RETAILERMESSAGE", PurchaseActivity.Retailer.LondonDrugs_canada.ordinal());
        Locale current = getResources().getConfiguration().locale;
        String sCountry = current.getCountry();
        purchase.putExtra("kaz.aircleaner.RETAILERCOUNTRY", PurchaseActivity.Country.CA.ordinal());
        purchase.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(purchase);
        overridePendingTransition(0, 0);

    }
}
