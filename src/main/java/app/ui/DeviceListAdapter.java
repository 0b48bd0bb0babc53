package app.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import kaz.aircleaner.AirCleanerUtil;
import kaz.aircleaner.BLEService;
import kaz.aircleaner.R;

/**
 * Each row shows a display title, the model name and the connection state. Connected and
 * connecting devices are matched by exact address string.
 */
public class DeviceListAdapter extends ArrayAdapter<BluetoothDevice>{
    List<BluetoothDevice> devices;
    BluetoothDevice connectingDevice;

    public DeviceListAdapter(Context context, int resource, int textViewResourceId, List<BluetoothDevice> objects, BluetoothDevice connectingDev) {
        super(context, resource, textViewResourceId, objects);

        devices = objects;

        connectingDevice = connectingDev;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // assign the view we are converting to a local variable
        View v = convertView;

        // first check to see if the view is null. if so, we have to inflate it.
        // to inflate it basically means to render, or show, the view.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.list_item_device, null);
        }

        TextView txtTitle = (TextView) v.findViewById(R.id.lblListItemTitle);
        TextView txtListItemDetail = (TextView) v.findViewById(R.id.lblListItemDetail);
        TextView txtConnectionStatus = v.findViewById(R.id.not_connected_tv);

        txtTitle.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/HoneywellSans-Medium.otf"));
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/HoneywellSans-Medium.otf");
        txtListItemDetail.setTypeface(typeface);
        txtConnectionStatus.setTypeface(typeface);

        final BluetoothDevice device = getItem(position);

        // With name "AG6" and no stored name, the title is "AirGenius 6". With stored name
        // "Bedroom", it is "Bedroom". With neither a name nor a stored name it is empty. Any
        // exception is printed and the title keeps whatever text the row already had.
        try{
            // a stored name that differs from the model code takes precedence over the model title
            if((!AirCleanerUtil.hasGapName(getContext(), device.getAddress()) || AirCleanerUtil.getGapName(getContext(), device.getAddress()).equalsIgnoreCase("AG6")) && "AG6".equalsIgnoreCase(device.getName())){
                txtTitle.setText("AirGenius 6");
            }else if((!AirCleanerUtil.hasGapName(getContext(), device.getAddress()) || AirCleanerUtil.getGapName(getContext(), device.getAddress()).equalsIgnoreCase("HPA250B")) && "HPA250B".equalsIgnoreCase(device.getName())){
                txtTitle.setText("Acme HEPA 250");
            }else if((!AirCleanerUtil.hasGapName(getContext(), device.getAddress()) || AirCleanerUtil.getGapName(getContext(), device.getAddress()).equalsIgnoreCase("HPA8350B")) && "HPA8350B".equalsIgnoreCase(device.getName())){
                txtTitle.setText("Acme HEPA 8350");
            }else{
                if(AirCleanerUtil.hasGapName(getContext(), device.getAddress())){
                    txtTitle.setText(AirCleanerUtil.getGapName(getContext(), device.getAddress()));
                }else{
                    txtTitle.setText(device.getName());
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // The detail line always shows the model title, even when the title above shows a stored
        // name. Unknown models leave it empty.
        txtListItemDetail.setText("");
        if(device.getName() != null){
            if(device.getName().equalsIgnoreCase("AG6")){
                txtListItemDetail.setText("AirGenius 6");
            }else if(device.getName().equalsIgnoreCase("HPA250B")){
                txtListItemDetail.setText("Acme HEPA 250");
            }else if(device.getName().equalsIgnoreCase("HPA8350B")){
                txtListItemDetail.setText("Acme HEPA 8350");
            }
        }

        ImageView imgConnStatus = (ImageView) v.findViewById(R.id.ivConnStatus);
        Rect rect = new Rect(0, 0, 60, 60);

        BluetoothDevice connectedDevice = BLEService.getConnectedDevice();

        // The row is highlighted only while BLEService.connecting is set and the connected device
        // has this row's address.
        if(BLEService.connecting && connectedDevice != null && connectedDevice.getAddress().compareTo(device.getAddress()) == 0){
            imgConnStatus.setVisibility(View.VISIBLE);
            v.setBackgroundResource(R.color.device_list_selected_color);
            txtConnectionStatus.setVisibility(View.GONE);
            txtTitle.setTextColor(getContext().getResources().getColor(R.color.device_list_item_select_color));

            txtListItemDetail.setTextColor(getContext().getResources().getColor(R.color.device_list_item_select_color));
        }else{
            // Both branches give the same icon, label and background. Only the text colour depends
            // on isMacAddressEnabled.
            if(AirCleanerUtil.isMacAddressEnabled(getContext(), device)){
                imgConnStatus.setVisibility(View.INVISIBLE);

                v.setBackgroundResource(R.color.white);

                txtConnectionStatus.setVisibility(View.GONE);
                txtTitle.setTextColor(getContext().getResources().getColor(R.color.device_list_item_unselect_color));

                txtListItemDetail.setTextColor(getContext().getResources().getColor(R.color.device_list_item_unselect_color));
            }else{
                txtTitle.setTextColor(getContext().getResources().getColor(R.color.device_list_item_select_color));

                txtListItemDetail.setTextColor(getContext().getResources().getColor(R.color.device_list_item_select_color));

                imgConnStatus.setVisibility(View.INVISIBLE);

                txtConnectionStatus.setVisibility(View.GONE);

                v.setBackgroundResource(R.color.white);
            }
        }

        // Every branch above hides the status label first, so a recycled row never keeps a stale
        // "Connecting". The label appears only when the connected icon is not showing.
        if(connectingDevice != null && connectingDevice.getAddress().compareTo(device.getAddress()) == 0){
            if(imgConnStatus.getVisibility() != View.VISIBLE) {
                txtConnectionStatus.setVisibility(View.VISIBLE);
                txtConnectionStatus.setText("Connecting");
            }
        }

        return v;
    }

}
