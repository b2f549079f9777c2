/*
 * Exercises btservice under Robolectric: its receivers and orientation listener, and the
 * activities it starts when a Bluetooth device connects or a charger is plugged in. Helpers seed
 * User.and under apro4and on external storage, feed fake orientation readings and deliver
 * broadcasts, idling the main looper so receivers run at once. Launches come from timers on real
 * time, so launchedAfter sleeps and then drains every activity started so far, and consecutive
 * calls split time into windows that bound when each launch happens.
 */
package tsi.apro.btcontrolcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class btserviceTest {
    private static final String ALERT_PRO = "tsi.apro.alertpro4android.apro4android";
    private static final String SHADOW3 = "tsi.apro.merlinbt.Shadow3Activity";
    private static final Intent ACL = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED);
    private static final Intent POWER = new Intent(Intent.ACTION_POWER_CONNECTED);
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    /** User.and as Alert Pro leaves it in apro4and/ on external storage. */
    private SQLiteDatabase userDb() {
        File folder = new File(Environment.getExternalStorageDirectory(), "apro4and");
        folder.mkdirs();
        return SQLiteDatabase.openOrCreateDatabase(new File(folder, "User.and"), null);
    }

    /**
     * Creates AUTORUN and adds one row per argument in DEVICE, ACTIVO, T order, with ACTIVO 1
     * marking an enabled device; call it once per test, since CREATE TABLE fails if the table
     * exists.
     */
    private void autorun(Object[]... rows) {
        SQLiteDatabase db = userDb();
        db.execSQL("CREATE TABLE AUTORUN (DEVICE VARCHAR(30), ACTIVO INTEGER, T INTEGER)");
        for (Object[] row : rows) db.execSQL("INSERT INTO AUTORUN VALUES (?, ?, ?)", row);
        db.close();
    }

    /**
     * Registers a magnetic field sensor and an orientation sensor and returns the latter, which
     * tilt needs as the event source.
     */
    private Sensor addSensors() {
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sensors).addSensor(orientation);
        return orientation;
    }

    /** An orientation reading, pitch and roll in degrees. */
    private void tilt(Sensor orientation, float pitch, float roll) {
        // Index 0 stays 0; only pitch and roll vary between readings.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                .setTimestamp(System.nanoTime()).setValues(new float[] {0, pitch, roll}).build());
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect(String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        send(new Intent(ACL).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Waits for btservice's timers, which run on real time, then the activities that they started. */
    private List<String> launchedAfter(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> launched = new ArrayList<>();
        // Empties the started-activity queue so the next call reports only later launches.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            launched.add(i.getComponent().getClassName());
        }
        return launched;
    }

    @Test
    public void lifeRegistersListenersUntilDestroyed() {
        addSensors();
        ServiceController<btservice> controller = Robolectric.buildService(btservice.class).create();
        // With no User.and present, creation alone shows the notinstalled toast.
        assertEquals(app.getString(R.string.notinstalled), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).hasReceiverForIntent(ACL));
        assertTrue(shadowOf(app).hasReceiverForIntent(POWER));
        // Two sensors exist, but only one listener is registered.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(new Intent(), 0, 1));
        assertNull(controller.get().onBind(new Intent()));

        // Destroying must undo every registration: both receivers and the sensor listener.
        controller.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(ACL));
        assertFalse(shadowOf(app).hasReceiverForIntent(POWER));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void handsFreeLaunchesForEnabledDevicesOnly() throws Exception {
        // Car Kit and Headset are enabled with T 5 and 0; Phone is disabled.
        autorun(new Object[] {"Car Kit", 1, 5}, new Object[] {"Phone", 0, 0}, new Object[] {"Headset", 1, 0});
        Robolectric.buildService(btservice.class).create();

        // None of these three connects starts anything, since the first window below holds a
        // single launch; the toast lists only the enabled devices, with two spaces after the
        // colon.
        connect("Phone");
        connect("Radio");
        connect(null);
        assertEquals("HandsFree:  Car Kit Headset", ShadowToast.getTextOfLatestToast());
        connect("Car Kit");
        // T of the last enabled row, Headset's 0, not Car Kit's 5
        assertEquals(List.of(ALERT_PRO), launchedAfter(500));
        // With T 0, the second activity starts between 8.5 and 11 seconds after the connect: 500
        // plus 8000 ms, then plus 2500 ms.
        assertEquals(List.of(), launchedAfter(8000));
        assertEquals(List.of(SHADOW3), launchedAfter(2500));
    }

    @Test
    public void withoutUserAndNothingLaunches() throws Exception {
        Robolectric.buildService(btservice.class).create();
        connect("Car Kit");
        // A charger event fails the same way as the connect.
        send(POWER);
        assertEquals(List.of(), launchedAfter(500));
    }

    @Test
    public void chargerSkipsFlatPhoneThenCreatesTableThenLaunches() throws Exception {
        Sensor orientation = addSensors();
        // An empty User.and, so the service has a database but no AUTORUN_POWER table yet.
        userDb().close();
        Robolectric.buildService(btservice.class).create();

        // Pitch -25 and roll 25 leave the table uncreated, so the charger event does nothing with
        // this reading.
        tilt(orientation, -25, 25);
        send(POWER);
        SQLiteDatabase db = userDb();
        assertEquals(0, db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?",
                new String[] {"AUTORUN_POWER"}).getCount());

        // A roll of 26 degrees makes the same broadcast create AUTORUN_POWER with a single row:
        // ACTIVO "N" as text and T 3.
        tilt(orientation, 0, 26);
        send(POWER);
        Cursor row = db.rawQuery("SELECT ACTIVO, T FROM AUTORUN_POWER", null);
        assertTrue(row.moveToFirst());
        assertEquals("N", row.getString(0));
        assertEquals(3, row.getInt(1));
        assertEquals(1, row.getCount());

        // Setting ACTIVO to S and T to 0 enables the charger launch.
        db.execSQL("UPDATE AUTORUN_POWER SET ACTIVO = ?, T = ?", new Object[] {"S", 0});
        db.close();
        send(POWER);
        assertEquals(List.of(ALERT_PRO), launchedAfter(500));
        // Here the second launch falls between 18.5 and 21 seconds after the broadcast, later than
        // in the hands-free case with the same T.
        assertEquals(List.of(), launchedAfter(18000));
        assertEquals(List.of(SHADOW3), launchedAfter(2500));
    }

    @Test
    public void missingAlertProIsToldAndMissingShadow3Ignored() throws Exception {
        autorun(new Object[] {"Car Kit", 1, 0});
        // Makes startActivity throw when no activity resolves, so neither target can start and
        // none is recorded.
        shadowOf(app).checkActivities(true);
        Robolectric.buildService(btservice.class).create();

        connect("Car Kit");
        launchedAfter(500);
        assertEquals("Alert Pro is not installed!", ShadowToast.getTextOfLatestToast());
        // Two toasts so far, the latest reporting the missing first target.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(List.of(), launchedAfter(11000));
        // The count is unchanged after the second target's window, so its failure shows no toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
