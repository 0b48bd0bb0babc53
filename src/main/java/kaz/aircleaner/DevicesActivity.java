/*
 * Lists the purifier currently connected over BLE under its display name, using the
 * address-to-name map from AirCleanerUtil.getGapNameList and the connection state held by
 * BLEService. The title reports connected or disconnected based only on whether that map is empty.
 * Tapping any row opens RenameActivity, tagged with this activity as the requestor.
 */
package kaz.aircleaner;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ui.MenuFragment;
import app.ui.StringListAdapter;

public class DevicesActivity extends FragmentActivity
{
    TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/AauxProOTMedium.otf");

        titleView = (TextView) findViewById(R.id.lblTitle);
        titleView.setTypeface(font);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.pnlMenu) == null)
        {
            Fragment fragmentMenu = new MenuFragment();
            fragmentManager.beginTransaction().add(R.id.pnlMenu,
                    fragmentMenu).commit();
        }

        ListView devicesList = (ListView) findViewById(R.id.lstDevicesList);

        List<String> deviceNames = new ArrayList<String>();
        HashMap<String, String> gapNames = AirCleanerUtil.getGapNameList(this);
        // The title depends only on whether any names are stored, not on BLEService, so a stored
        // but disconnected purifier still gets the connected title.
        if(gapNames.size() == 0){
        	titleView.setText(getString(R.string.disconnected_purifier));
        }else{
        	titleView.setText(getString(R.string.connected_purifier));
        }
        // Only the currently connected purifier is listed, under its display name
        for (String gapName : gapNames.values())
        {
        	
        	// A name is listed only while BLEService.connecting is set and the map entry for the
        	// connected device's address equals that name; otherwise the list stays empty. Two
        	// stored addresses that share that name would both appear.
        	if(BLEService.connecting && BLEService.getConnectedDevice()!=null && gapNames.get(BLEService.getConnectedDevice().getAddress()).equals(gapName))
        	{
        		// Example: a stored "hpa250b" matches case-insensitively and is shown as "HEPA
        		// HPA250"; any other name is shown as stored.
        		if(gapName.equalsIgnoreCase("HPA250B"))
        			gapName = "HEPA HPA250";
        		else if(gapName.equalsIgnoreCase("AG6"))
        			gapName = "AirGenius 6";
        	deviceNames.add(gapName);
        	}
        	
        }

		Typeface fontFace = Typeface.createFromAsset(getAssets(),
	            "fonts/AauxProOTMedium.otf");
        StringListAdapter deviceListAdapter = new StringListAdapter(this, R.layout.list_item_manage,
                R.id.lblListItemTitle,
                deviceNames,
                fontFace);



        devicesList.setAdapter(deviceListAdapter);

        devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(DevicesActivity.this, RenameActivity.class);
                // Identifies the caller by its RenameRequestor ordinal; the row position is not
                // passed, so every row opens the same rename screen.
                intent.putExtra("kaz.aircleaner.RENAMEREQUESTOR", RenameActivity.RenameRequestor.DevicesActivity.ordinal());
                startActivity(intent);
            }
        });

        final ImageView devicesBackImg = (ImageView) findViewById(R.id.devices_back_img);

        devicesBackImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                // Passing 0 for both animations leaves the screen with no transition.
                DevicesActivity.this.overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.devices, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        // The Up button returns to the parent activity declared for this one in the manifest.
        if (id == android.R.id.home)
        {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
