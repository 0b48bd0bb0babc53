/*
 * Shows the clean-now instructions under the shared menu fragment and closes when the close image
 * is tapped.
 */
package kaz.aircleaner;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ui.MenuFragment;

public class CleanInstructionActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature must run before setContentView; here it comes even before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_now_instructions);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Adds the menu only when pnlMenu is empty, so a fragment restored after recreation is not
        // duplicated.
        if (fragmentManager.findFragmentById(R.id.pnlMenu) == null)
        {
            Fragment fragmentMenu = new MenuFragment();
            fragmentManager.beginTransaction().add(R.id.pnlMenu,
                    fragmentMenu).commit();
        }

        ImageView closeImg = (ImageView) findViewById(R.id.img_close_clean_instructions);
        closeImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
