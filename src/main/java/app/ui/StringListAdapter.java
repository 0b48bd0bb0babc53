/*
 * Shows a list of strings, one per row, in a row layout chosen by the caller. Each row's text and
 * the caller's typeface go on the caller's chosen text view.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class StringListAdapter extends ArrayAdapter<String> {
    int layoutResId;
    int textViewId;
    Typeface typeface;

    public StringListAdapter(Context context, int resource, int textViewResourceId, List<String> objects, Typeface typeface) {
        super(context, resource, textViewResourceId, objects);

        this.typeface = typeface;
        layoutResId = resource;
        textViewId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled row is reused as it is, and only a missing row is inflated. It is inflated
        // with no parent, so the layout root's own layout parameters are not applied.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(layoutResId, null);
        }

        TextView txtTitle = (TextView) v.findViewById(textViewId);

        String title = getItem(position);

        txtTitle.setText(title);
        txtTitle.setTypeface(typeface);

        return v;
    }

}
