/*
 * Shows where to buy replacement filters. onCreate reads a retailer ordinal and a country ordinal
 * from the launching intent, shows that retailer's logo, adds the filter-life and menu fragments,
 * and shows, hides or relabels the filter rows according to the device name stored under
 * LastDeviceConnectedKey. The three button handlers each rebuild a product link from that same
 * stored name and the retailer field, then hand it to an ACTION_VIEW intent. The retailer and
 * country fields are the state shared between onCreate and the handlers, so onCreate must run
 * first to set them. Every choice compares raw ints against enum ordinals, so the enum order is
 * part of the contract with whatever sends the intent.
 */
package kaz.aircleaner;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.ui.MenuFragment;
import app.ui.PreferenceUtils;

/**
 * Extends the support FragmentActivity so the fragments added in onCreate go through
 * getSupportFragmentManager. Each handler takes a View and returns void, the shape a layout click
 * callback needs.
 */
public class PurchaseActivity  extends androidx.fragment.app.FragmentActivity {

    /**
     * Only the ordinals of these constants travel in the intent and end up in retailer, so
     * inserting or reordering a constant changes which logo and links a sent int selects; for
     * example, ordinal 3 means the fourth constant. Ordinal 0 is also the default when no retailer
     * extra is sent.
     */
    public enum Retailer { Honeywell, Best_Buy, Amazon, Menards,Target,CanadianTire,Bestbuy_canada,AmazonCanada,LondonDrugs_canada}
    /**
     * Ordinal 0 is the default country. Only CA and US change the layout: Other behaves like any
     * value that is neither CA nor US.
     */
    public  enum Country {US,CA,Other}


    /**
     * Retailer ordinal from the intent, read by onCreate and every handler. A value outside 0 to 8
     * matches no branch, so no logo is set and the handlers leave url empty.
     */
    int retailer;
    /**
     * Country ordinal from the intent; only onCreate reads it.
     */
    int country;
    /**
     * Logo view, filled in onCreate from the retailer ordinal.
     */
    ImageView  retailerImage;
    /**
     * Shows the pack size chosen at the end of onCreate.
     */
    private TextView packCountText;

    /**
     * Opens the replacement-filter link for the current retailer and the last connected device. If
     * no branch matches, url stays empty and nothing is opened.
     */
    public void btnReplacement_Click(View view)
    {
        // Starts empty so the check before startActivity can tell that no branch picked a link.
        String url="";
        // Taken when no device name is stored (null or empty) or the device is DeviceHBA350.
        if (TextUtils.isEmpty(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey")) || PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceHBA350"))
        {
            // Re-tests the outer condition to split it. A stored DeviceHBA350 name enters here,
            // while an empty or null name skips to the chain below, so that chain serves only the
            // no-device case.
            if (!TextUtils.isEmpty(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey")) && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceHBA350")) {
                // For DeviceHBA350 only ordinals 0, 2, 6, 7 and 8 have a link. Ordinals 1, 3, 4
                // and 5 leave url empty, so the final check opens nothing.
                if (retailer == Retailer.Honeywell.ordinal()) {
                    url = "https://www.shop.example/odor-reducing-carbon-type-a-pre-filter";
                } else if (retailer == Retailer.Amazon.ordinal()) {
                    url = "https://www.amazon.com/Honeywell-HRF-AP1-Universal-Replacement-Pre-Filter/dp/B003UH9I2G";
                }
                else if (retailer == Retailer.AmazonCanada.ordinal())
                {
                    url = "https://www.amazon.ca/Honeywell-HRF-R2C-HEPA-Filter-Purifier/dp/B00JE36ER2";
                }
                else if(retailer == Retailer.Bestbuy_canada.ordinal())
                {
                    url="https://www.bestbuy.ca/en-ca/product/honeywell-hepa-replacement-filter-hrf-r2c/10671557";
                }
                else if(retailer == Retailer.LondonDrugs_canada.ordinal())
                {
                    url="https://www.londondrugs.com/honeywell-hepa-air-purifier-replacement-filters-r---2-pack---hrf-r2c/L7650286.html";
                }
            }
            else if (retailer == Retailer.Honeywell.ordinal()) {
                url = "https://www.shop.example/replacement-hepa-air-purifier-r-filter-2-pack";
            } else if (retailer == Retailer.Best_Buy.ordinal()) {
                url = "https://www.bestbuy.com/site/honeywell-hepa-replacement-filter-2-pk-hrf-r2-white/8877292.p?skuId=8877292";
            } else if (retailer == Retailer.Amazon.ordinal()) {
                url = "https://www.amazon.com/Honeywell-HEPA-Air-Filter-Kit-Replacement-Filters-Carbon-Pre-Cut-Pre-Filters/dp/B07Q2GY2R9";
            }
            else if (retailer == Retailer.Menards.ordinal())
            {
                url = "https://www.menards.com/main/heating-cooling/indoor-air-quality/air-purifiers-accessories/honeywell-hepa-air-purifier-r-filter/hrf-r1/p-1457357288003-c-5614.htm?tid=-5002523204343843917&ipos=1";
            }
            else if(retailer == Retailer.Bestbuy_canada.ordinal())
            {
                url="https://www.bestbuy.ca/en-ca/product/honeywell-hepa-replacement-filter-hrf-r2c/10671557";
            }
            else if(retailer == Retailer.AmazonCanada.ordinal())
            {
                url="https://www.amazon.ca/Honeywell-HRF-R2C-HEPA-Filter-Purifier/dp/B00JE36ER2";
            }
            else if(retailer == Retailer.LondonDrugs_canada.ordinal())
            {
                url="https://www.londondrugs.com/honeywell-hepa-air-purifier-replacement-filters-r---2-pack---hrf-r2c/L7650286.html";
            }


        }
        else
        {
            // Any other stored device name, including ones this class never compares against,
            // lands here. Only the first three retailers get a link.
            if (retailer == Retailer.Honeywell.ordinal()) {
                url = "https://www.shop.example/odor-reducing-carbon-type-a-pre-filter";
            } else if (retailer == Retailer.Best_Buy.ordinal()) {
                url = "http://www.bestbuy.com/site/Carbon+Prefilter+for+Most+Honeywell+Round%2C+QuietCare+and+SilentComfort+Air+Purifiers/8877283.p?id=1218928775451&skuId=8877283&st=HRF-AP1&cp=1&lp=1";
            } else if (retailer == Retailer.Amazon.ordinal()) {
                url = "http://www.amazon.com/Honeywell-Universal-Replacement-Pre-Filter-HRF-AP1/dp/B003UH9I2G/ref=pd_bxgy_201_text_z";
            }
        }
        // isEmpty also covers a retailer with no link for this device, so the tap does nothing
        // rather than sending an empty URI.
        if (!TextUtils.isEmpty(url)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
    /**
     * Picks the premium link by the stored device name first, then by the retailer ordinal:
     * DeviceAg6, then DeviceHBA350, then any other or missing name. Each equalsIgnoreCase call
     * sits behind isEmpty in the same condition, so a null name short-circuits before it is
     * dereferenced. url stays empty when the retailer has no entry in the chosen chain, and the
     * URI is built from whatever url holds.
     */
    public void btnPremiumReplacement_Click(View view)
    {
        // Filled by at most one branch below.
        String url="";

        // For DeviceAg6, ordinals 0 to 7 have links; only ordinal 8 leaves url empty.
        if (!TextUtils.isEmpty(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey")) && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
            if (retailer == Retailer.Honeywell.ordinal()) {
                url = "https://www.shop.example/r-filter-and-a-pre-filter-value-pack-for-hepa-air-purifiers-for-extra-large-rooms";
            } else if (retailer == Retailer.Best_Buy.ordinal()) {
                url = "https://www.bestbuy.com/site/honeywell-replacement-filter-black/6814998.p?skuId=6814998";
            } else if (retailer == Retailer.Amazon.ordinal()) {
                url = "https://www.amazon.com/Honeywell-HRF-K2-Household-Reducing-Pre-filter/dp/B0083RDEMS";
            }
            else if (retailer == Retailer.Menards.ordinal())
            {
                url="https://www.menards.com/main/heating-cooling/indoor-air-quality/air-purifiers-accessories/honeywell-air-purifier-k-pre-filters-2-pack/hrf-k2/p-1444436656610-c-5614.htm?tid=461203683352592196&ipos=1";
            }
            else if (retailer == Retailer.Target.ordinal())
            {
                url="https://www.target.com/p/honeywell-2pk-household-odor-38-gas-reducing-pre-filter-k/-/A-47002991#lnk=sametab";
            }
            else if (retailer == Retailer.CanadianTire.ordinal())
            {
                url="https://www.canadiantire.ca/en/pdp/honeywell-hrf-k2c-household-odour-gas-reducing-replacement-pre-filters-k-for-air-purifiers-0436809p.html#plp";
            }
            else if(retailer == Retailer.Bestbuy_canada.ordinal())
            {
                url="https://www.bestbuy.ca/en-ca/product/honeywell-hfd-120qc-and-hfd310c-pre-filter-hrf-k2c/10209507";
            }
            else if(retailer == Retailer.AmazonCanada.ordinal())
            {
                url="https://www.amazon.ca/Honeywell-HRF-K2C-Pre-filter-Air-Purifier/dp/B0083RDEMS";
            }
        }else if (!TextUtils.isEmpty(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey")) && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceHBA350")){

            // For DeviceHBA350, only ordinals 0 and 2 get a link.
            if (retailer == Retailer.Honeywell.ordinal()) {
                url = "https://www.shop.example/premium-odor-and-gas-reducing-type-a-pre-filter";
            } else if (retailer == Retailer.Amazon.ordinal()) {
                url = "https://www.amazon.com/Honeywell-Odor-Reducing-Replacement-Pre-Filter-HRF-APP1/dp/B0046L57WA";
            }
        }
        else
        {
            // Any other name, or none stored, uses this chain. Ordinals 0 to 3 have links and 4 to
            // 8 do not. These four links match the ones the replacement button opens for the same
            // ordinals when no device is stored.
            if (retailer == Retailer.Honeywell.ordinal()) {
                url = "https://www.shop.example/replacement-hepa-air-purifier-r-filter-2-pack";
            } else if (retailer == Retailer.Best_Buy.ordinal()) {
                url = "https://www.bestbuy.com/site/honeywell-hepa-replacement-filter-2-pk-hrf-r2-white/8877292.p?skuId=8877292";
            } else if (retailer == Retailer.Amazon.ordinal()) {
                url = "https://www.amazon.com/Honeywell-HEPA-Air-Filter-Kit-Replacement-Filters-Carbon-Pre-Cut-Pre-Filters/dp/B07Q2GY2R9";
            }
            else if (retailer == Retailer.Menards.ordinal())
            {
                url = "https://www.menards.com/main/heating-cooling/indoor-air-quality/air-purifiers-accessories/honeywell-hepa-air-purifier-r-filter/hrf-r1/p-1457357288003-c-5614.htm?tid=-5002523204343843917&ipos=1";
            }
        }
        // Opens the chosen link in whatever app handles ACTION_VIEW for the parsed URI.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

    }
    /**
     * Same three-way split as btnPremiumReplacement_Click, first on the stored name and then on
     * the retailer ordinal, but with its own link table. url stays empty for a retailer missing
     * from the chosen chain.
     */
    public void btnHEPAReplacement_Click(View view)
    {

        String url = "";
        // DeviceAg6 has links for ordinals 0, 1 and 2 only. Ordinal 0 shares its link with the
        // premium button's DeviceAg6 entry.
        if (!TextUtils.isEmpty(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey")) && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
            if (retailer == Retailer.Honeywell.ordinal()) {
                url = "https://www.shop.example/r-filter-and-a-pre-filter-value-pack-for-hepa-air-purifiers-for-extra-large-rooms";
            } else if (retailer == Retailer.Best_Buy.ordinal()) {
                url = "http://www.bestbuy.com/site/True+HEPA+Filters+for+Select+Air+Purifiers+(2-Pack)/8877292.p?id=1218928770675&skuId=8877292&st=HRF-R2&cp=1&lp=1";
            } else if (retailer == Retailer.Amazon.ordinal()) {
                url = "http://www.amazon.com/Honeywell-True-HEPA-Replacement-Filter/dp/B00BWYO0CM/ref=pd_bxgy_201_text_y";
            }
        } else if (!TextUtils.isEmpty(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey")) && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceHBA350")) {
            // DeviceHBA350 has links for ordinals 0, 2, 6, 7 and 8.
            if (retailer == Retailer.Honeywell.ordinal()) {
                url = "https://www.shop.example/replacement-hepa-air-purifier-r-filter-3-pack";
            } else if (retailer == Retailer.Amazon.ordinal()) {
                url = "https://www.amazon.com/Honeywell-True-Replacement-Filter-HRF-R2/dp/B00BWYO0LI";
            }
            else if (retailer == Retailer.AmazonCanada.ordinal())
            {
                url = "https://www.amazon.ca/Honeywell-Filter-True-HEPA-Replacement/dp/B00BWYO0LI";
            }
            else if(retailer == Retailer.Bestbuy_canada.ordinal())
            {
                url="https://www.bestbuy.ca/en-ca/product/honeywell-hepa-replacement-filter-hrf-r2c/10671557";
            }
            else if(retailer == Retailer.LondonDrugs_canada.ordinal())
            {
                url="https://www.londondrugs.com/honeywell-hepa-air-purifier-replacement-filters-r---2-pack---hrf-r2c/L7650286.html";
            }
        } else {
            // Every other name, or none stored, has links for all ordinals except 4 and 5.
            if (retailer == Retailer.Honeywell.ordinal())
            {
                url = "https://www.shop.example/r-filter-and-a-pre-filter-value-pack-for-hepa-air-purifiers-for-large-rooms";
            } else if (retailer == Retailer.Best_Buy.ordinal()) {
                url = "https://www.shop.example/replacement-hepa-air-purifier-r-filter-2-pack";
            } else if (retailer == Retailer.Amazon.ordinal()) {
                url = "https://www.amazon.com/Honeywell-True-Replacement-Filter-HRF-R2/dp/B00BWYO0CM";
            }
            else if (retailer == Retailer.Menards.ordinal())
            {
                url = "https://www.menards.com/main/heating-cooling/indoor-air-quality/air-purifiers-accessories/honeywell-hepa-air-purifier-r-filter/hrf-r1/p-1457357288003-c-5614.htm?tid=-5002523204343843917&ipos=1";
            }
            else if(retailer == Retailer.Bestbuy_canada.ordinal())
            {
                url="https://www.bestbuy.ca/en-ca/product/honeywell-hepa-replacement-filter-hrf-r2c/10671557";
            }
            else if(retailer == Retailer.AmazonCanada.ordinal())
            {
                url="https://www.amazon.ca/Honeywell-HRF-R2C-HEPA-Filter-Purifier/dp/B00JE36ER2";
            }
            else if(retailer == Retailer.LondonDrugs_canada.ordinal())
            {
                url="https://www.londondrugs.com/honeywell-hepa-air-purifier-replacement-filters-r---2-pack---hrf-r2c/L7650286.html";
            }
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

    }

    /**
     * Runs on every creation, including after a configuration change, so the layout state is
     * rebuilt each time from the intent and preferences. The fragment checks below keep that from
     * stacking duplicate fragments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must come before setContentView, because the platform rejects window features requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        // Found before the retailer switch below, which sets its image.
        this.retailerImage = ((ImageView)this.findViewById(R.id.imgRetailer));
        Intent retailerIntent = getIntent();
        // A missing extra falls back to ordinal 0 for retailer and to US for country. An int the
        // enums lack is kept as it is and matches no branch.
        retailer= retailerIntent.getIntExtra("kaz.aircleaner.RETAILERMESSAGE", Retailer.Honeywell.ordinal());
        country =retailerIntent.getIntExtra("kaz.aircleaner.RETAILERCOUNTRY", Country.US.ordinal());
        // Unknown retailers leave the content description untouched
        String contentDescription = null;
        // The ordinal pairs 2 and 7, and 1 and 6, reuse the same drawable and text, so those pairs
        // look identical here.
        if (retailer == Retailer.Honeywell.ordinal())
        {
            this.retailerImage.setImageResource(R.drawable.honeywell_portrait);
            contentDescription = getString(R.string.honeywell_text);
        }
        else if (retailer == Retailer.Best_Buy.ordinal())
        {
            this.retailerImage.setImageResource(R.drawable.best_buy_portrait);
            contentDescription = getString(R.string.best_buy_text);
        }
        else if (retailer == Retailer.Amazon.ordinal())
        {
            this.retailerImage.setImageResource(R.drawable.amazon_logo);
            contentDescription = getString(R.string.amazon_text);
        }
        else if (retailer == Retailer.Menards.ordinal())
        {
            this.retailerImage.setImageResource(R.drawable.ag6_buy_filters_menards);
            contentDescription = getString(R.string.menards_text);
        }
        else if (retailer == Retailer.Target.ordinal())
        {
            this.retailerImage.setImageResource(R.drawable.ag6_buy_filters_target);
            contentDescription = getString(R.string.target_Text);
        }
        else if (retailer == Retailer.CanadianTire.ordinal())
        {
            this.retailerImage.setImageResource(R.drawable.ag6_buy_fiters_canadian_tire);
            contentDescription = getString(R.string.canadian_tire_text);
        }
        else if (retailer == Retailer.AmazonCanada.ordinal())
        {
            this.retailerImage.setImageResource(R.drawable.amazon_logo);
            contentDescription = getString(R.string.amazon_text);
        }
        else if (retailer == Retailer.Bestbuy_canada.ordinal())
        {
            this.retailerImage.setImageResource(R.drawable.best_buy_portrait);
            contentDescription = getString(R.string.best_buy_text);
        }
        else if (retailer == Retailer.LondonDrugs_canada.ordinal())
        {
            this.retailerImage.setImageResource(R.drawable.london_drugs);
            contentDescription = getString(R.string.london_drugs);
        }
        if (contentDescription != null) {
            this.retailerImage.setContentDescription(contentDescription);
        }
         // Looked up here but filled only at the end of onCreate.
         packCountText = findViewById(R.id.r_replacement_pack_number_tv);

        // Add the filter life and menu fragments if not already added
        FragmentManager manager = getSupportFragmentManager();
        // After recreation the FragmentManager restores the fragments already in these containers,
        // so adding without this check would stack a second copy.
        if (manager.findFragmentById(R.id.pnlFilterLife) == null) {
            FilterLifeFragment fragment = new FilterLifeFragment();
            // commit is asynchronous: the fragment is attached on a later pass, not before this
            // call returns.
            manager.beginTransaction().add(R.id.pnlFilterLife, fragment).commit();
        }

        if (manager.findFragmentById(R.id.pnlMenu) == null) {
            MenuFragment fragment = new MenuFragment();
            manager.beginTransaction().add(R.id.pnlMenu, fragment).commit();
        }
        ((ImageView) findViewById(R.id.filters_back_img)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish alone would still play the default close animation. Calling
                // overridePendingTransition(0, 0) right after it turns that off.
                finish();
                overridePendingTransition( 0, 0);
            }
        });
        // DeviceAg6 layout: the HEPA, replacement and value-pack rows are hidden, and the premium
        // row is reused as the pre-filter row with a new title, subtitle and image. This matches
        // the DeviceAg6 links in btnPremiumReplacement_Click.
        if (!TextUtils.isEmpty(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey")) &&
                PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceAg6")) {
            findViewById(R.id.hepa_replacement_filter_rl).setVisibility(View.GONE);
            findViewById(R.id.replacement_rl).setVisibility(View.GONE);
            findViewById(R.id.valuePack).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.premium_repl_tv)).setText("Replacement Pre-filter");
            ((TextView)findViewById(R.id.premium_rep_sub_txt)).setText("2 Pack\nHousehold VOC & Odor Reducing");
            ImageView premiumImg = (ImageView) findViewById(R.id.premium_image);
            premiumImg.setImageResource(R.drawable.ag6_buy_filtersalert_k);
        }
        else if(!TextUtils.isEmpty(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey")) &&
                PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceHBA350"))
        {
            // DeviceHBA350 shows the HEPA, replacement and value-pack rows before the retailer and
            // country checks below trim the layout.
            findViewById(R.id.hepa_replacement_filter_rl).setVisibility(View.VISIBLE);
            findViewById(R.id.hepa_replacement_filter_rl).setVisibility(View.VISIBLE);
            findViewById(R.id.replacement_rl).setVisibility(View.VISIBLE);
            findViewById(R.id.valuePack).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.premium_repl_tv)).setText("Premium Replacement\nPre-Filter");
            ((TextView) findViewById(R.id.premium_rep_sub_txt)).setText("Household VOC & Odor Reducing");
            ImageView premiumImg = (ImageView) findViewById(R.id.premium_image);
            premiumImg.setImageResource(R.drawable.hepa_replacement_filters_a_plus);
            if (this.retailer == Retailer.Best_Buy.ordinal() && (PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") == null || (!TextUtils.isEmpty(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey")) && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceHBA250New"))))
            {
                findViewById(R.id.replacement_rl).setVisibility(View.GONE);
            }
            // Ordinals 1 and 3 never show the premium row here. Any other retailer shows it unless
            // the country check below hides it again.
            if(this.retailer == Retailer.Menards.ordinal() || this.retailer == Retailer.Best_Buy.ordinal())
            {
                findViewById(R.id.premium_replacement_rl).setVisibility(View.GONE);

            }
            else
            {
                findViewById(R.id.premium_replacement_rl).setVisibility(View.VISIBLE);
            }

            // Runs after the visibility choice above so it can override it. In this branch the
            // name already matched DeviceHBA350, so a CA country alone hides the premium row.
            if((country == Country.CA.ordinal()) && (TextUtils.isEmpty(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey"))|| PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceHBA250New") || PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceHBA350")))
            {
                findViewById(R.id.premium_replacement_rl).setVisibility(View.GONE);

            }
        }
        else
            {
            // Reached for no stored name, or for any name other than DeviceAg6 and DeviceHBA350.
            // Unlike the DeviceHBA350 branch, the value pack stays hidden here.
            findViewById(R.id.hepa_replacement_filter_rl).setVisibility(View.VISIBLE);
            findViewById(R.id.hepa_replacement_filter_rl).setVisibility(View.VISIBLE);
            findViewById(R.id.replacement_rl).setVisibility(View.VISIBLE);
            findViewById(R.id.valuePack).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.premium_repl_tv)).setText("Premium Replacement\nPre-Filter");
            ((TextView) findViewById(R.id.premium_rep_sub_txt)).setText("Household VOC & Odor Reducing");
            ImageView premiumImg = (ImageView) findViewById(R.id.premium_image);
            premiumImg.setImageResource(R.drawable.hepa_replacement_filters_a_plus);
            // PreferenceUtils.getString returning null, meaning no device stored, counts the same as
            // DeviceHBA250New here. In either case the Best_Buy ordinal loses the replacement row.
            if (this.retailer == Retailer.Best_Buy.ordinal() && (PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey") == null || (!TextUtils.isEmpty(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey")) && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceHBA250New"))))
            {
                findViewById(R.id.replacement_rl).setVisibility(View.GONE);
            }
            // Same retailer rule as the DeviceHBA350 branch: ordinals 1 and 3 lose the premium
            // row.
            if(this.retailer == Retailer.Menards.ordinal() || this.retailer == Retailer.Best_Buy.ordinal())
            {
                findViewById(R.id.premium_replacement_rl).setVisibility(View.GONE);

            }
            else
            {
                findViewById(R.id.premium_replacement_rl).setVisibility(View.VISIBLE);
            }
            // Here the name may be null, so isEmpty is tested first and the equalsIgnoreCase calls
            // only ever run on a real string. For CA, an empty name or DeviceHBA250New hides the
            // premium row, while any other name keeps it. For example, country CA with no device
            // stored and retailer ordinal 0 ends with the premium row GONE.
            if((country == Country.CA.ordinal()) && (TextUtils.isEmpty(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey"))|| PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceHBA250New") || PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceHBA350")))
            {
                findViewById(R.id.premium_replacement_rl).setVisibility(View.GONE);

            }
        }
        // The 3 pack label needs both DeviceHBA350 and the US ordinal. DeviceHBA350 with country
        // CA, or country US with no device stored, both show 2 pack.
        if (!TextUtils.isEmpty(PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey")) && PreferenceUtils.getString(getBaseContext(), "LastDeviceConnectedPrefName", "LastDeviceConnectedKey").equalsIgnoreCase("DeviceHBA350") && country==Country.US.ordinal()) {
            packCountText.setText("3 pack");
        }
        else
        {
            packCountText.setText("2 pack");
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.purchase, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // android.R.id.home is the up/home item. navigateUpFromSameTask returns to the parent
        // declared for this activity.
        if (id == android.R.id.home) {

            androidx.core.app.NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
