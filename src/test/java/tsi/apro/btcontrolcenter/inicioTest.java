/*
 * Checks that a boot-completed broadcast, delivered by idling the main looper, makes the app start
 * a service that the manifest resolves to btservice.
 */
package tsi.apro.btcontrolcenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class inicioTest {

    @Test
    public void bootCompletedStartsBtservice() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        // Resolving through the package manager lets the check pass whether the intent names
        // btservice by class or by component.
        assertEquals(btservice.class.getName(),
                app.getPackageManager().resolveService(started, 0).serviceInfo.name);
    }
}
