package kaz.aircleaner;

import androidx.fragment.app.FragmentActivity;

/**
 * Named only by MenuFragment, which highlights the More tab for it; nothing opens it.
 */
public class ProximitySensorSettingsActivity extends FragmentActivity {
}
