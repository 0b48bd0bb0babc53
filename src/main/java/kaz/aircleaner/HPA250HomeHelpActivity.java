/*
 * Shows a static help layout as its own screen; the close image and the button both just finish
 * it, returning to the screen that opened it.
 */
package kaz.aircleaner;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

public class HPA250HomeHelpActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature follows super.onCreate here but must stay before setContentView, or
        // it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_hba250_help);

        ((ImageView) findViewById(R.id.hpa250_home_info_x_img)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((Button) findViewById(R.id.dummy_remo_info_250_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
