/*
 * Drives the app's launcher activity, BTControlCenter, under Robolectric. It checks that opening
 * the activity shows the start button, starts the btservice component and finishes, and that the
 * button then stops or restarts that service on alternate clicks. Each test begins with launch(),
 * and the application shadow records service starts and stops in order, so the assertions read
 * them as queues.
 */
package tsi.apro.btcontrolcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BTControlCenterTest {
    /**
     * Component expected on every start and stop intent; its class is btservice in this package.
     */
    private static final ComponentName SERVICE =
            new ComponentName("tsi.apro.btcontrolcenter", "tsi.apro.btcontrolcenter.btservice");
    private final Application app = RuntimeEnvironment.getApplication();

    private BTControlCenter launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolves the launcher entry from the manifest so the intent names the real activity;
        // resolveActivity yields null, and this line throws, if none is declared.
        launcher.setComponent(new ComponentName(app, app.getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name));
        return Robolectric.buildActivity(BTControlCenter.class, launcher).setup().get();
    }

    @Test
    public void launchShowsMainStartsServiceAndFinishes() {
        BTControlCenter activity = launch();

        assertEquals("Start service", ((Button) activity.findViewById(R.id.startservice)).getText());
        assertEquals(SERVICE, shadowOf(app).getNextStartedService().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startButtonTogglesBetweenStopAndStart() {
        BTControlCenter activity = launch();
        // Drains the start made by the launch so the assertions below see only starts caused by
        // clicks.
        shadowOf(app).getNextStartedService();

        activity.findViewById(R.id.startservice).performClick();
        assertEquals("Service already started", ShadowToast.getTextOfLatestToast());
        assertEquals(SERVICE, shadowOf(app).getNextStoppedService().getComponent());
        assertNull(shadowOf(app).getNextStartedService());

        activity.findViewById(R.id.startservice).performClick();
        assertEquals(SERVICE, shadowOf(app).getNextStartedService().getComponent());
    }
}
