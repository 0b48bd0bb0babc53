/*
 * The start command, not a test and no part of the app: it starts the app as its host would.
 * Under Robolectric, with the purifier stand-in on the air and the weather stand-in serving, it
 * launches the manifest's launcher activity, follows the activities each screen starts and prints
 * the text the last screen shows.
 *
 *     mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import kaz.aircleaner.BLEService;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("weather.baseUrl", WeatherServer.start());
        try {
            Purifier.advertise(app, "HPA250B", "00:11:22:33:44:55");

            createBoundService(app, BLEService.class);

            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(app, launcher.activityInfo.name);

            Activity screen = null;
            while (intent != null) {
                screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                ShadowLooper.idleMainLooper();
                // The newest activity the screen started comes first; system screens (the
                // permission prompt) have no component here.
                Intent started;
                intent = null;
                while ((started = shadowOf(screen).getNextStartedActivity()) != null) {
                    if (intent == null && started.getComponent() != null)
                        intent = started;
                }
            }

            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
        } finally {
            WeatherServer.stop();
        }
    }

    /**
     * The host's part in binding, which Robolectric does not play: it creates the service and
     * hands its binder to the screens that bind it.
     */
    public static <S extends Service> ServiceController<S> createBoundService(Application app, Class<S> type) {
        ServiceController<S> service = Robolectric.buildService(type).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.get().onBind(null));
        return service;
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
