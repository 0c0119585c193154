/*
 * Checks the plug-in's parts other than billing, mostly by sending bridge messages as the game
 * would and reading the replies, the shadowed system services and the log. Each test launches a
 * fresh activity through Game.start, but EventManager's listeners and ViewUtils' static fields
 * outlive a test, so tests use event names of their own and reset the fields they rely on.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import platform.Appsflyer.AppsflyerManager;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Game.start();
    }

    @Test
    public void startCreatesThePartsAndRegistersTheShakeListener() {
        // Launching the activity makes it Unity's current activity, and start registers the shake
        // listener with the sensor manager.
        assertSame(activity, UnityPlayer.currentActivity);
        ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
        assertTrue(sensors.hasListener(activity.shakeListener));
    }

    @Test
    public void bridgeHandsParamsToSubscribersInOrderAndAnswersTheGame() throws Exception {
        List<String> got = new ArrayList<>();
        // EventManager keeps listeners across tests, so the event name is one only this test uses.
        EventManager.add("BRIDGE_TEST", (event, data) -> got.add("first " + data));
        EventManager.add("BRIDGE_TEST", (event, data) -> got.add("second " + data));
        Game.send("BRIDGE_TEST", "{\"a\":1}");
        // Both listeners run in the order added, each given the params, whose text matches what
        // was sent.
        assertEquals(Arrays.asList("first {\"a\":1}", "second {\"a\":1}"), got);

        NativeBridgeExpand.callJSLogs("hello", "info", "Test");
        // callJSLogs answers under CALL_JSLOGS with message, type and tag, logged as
        // object.method, a space, then the JSON.
        assertEquals("Game.OnNativeMessage {\"event\":\"CALL_JSLOGS\",\"params\":{\"message\":\"hello\",\"type\":\"info\",\"tag\":\"Test\"}}",
                ShadowLog.getLogsForTag("UnitySendMessage").get(0).msg);
    }

    @Test
    public void bridgeWithoutParams() throws Exception {
        List<Object> got = new ArrayList<>();
        EventManager.add("BRIDGE_NULL_TEST", (event, data) -> got.add(data));
        NativeBridgeExpand.onMessage("{\"event\":\"BRIDGE_NULL_TEST\"}");
        NativeBridgeExpand.onMessage("{\"event\":\"BRIDGE_NULL_TEST\",\"params\":null}");
        // An absent params and a JSON null both reach listeners as Java null.
        assertEquals(Arrays.asList(null, null), got);

        NativeBridgeExpand.sendMessageToJs("NO_PARAMS", null);
        // Null params leave the params key out of the reply.
        assertEquals("Game.OnNativeMessage {\"event\":\"NO_PARAMS\"}", ShadowLog.getLogsForTag("UnitySendMessage").get(0).msg);
    }

    @Test
    public void vibrateForTheGivenTime() {
        Game.send("DEVICE_VIBRATOR", "{\"time\":300}");
        // time is in milliseconds.
        assertEquals(300, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void deviceRules() {
        ViewUtils.adapterData = null;
        ViewUtils.deviceScale = 0;
        // With no adapter data and no scale kept, the device scale falls back to 1.
        assertEquals(1, ViewUtils.getDeviceScale(), 0);

        Game.send("DEVICE_VIBRATOR", "{\"time\":0}");
        // A time of 0 still vibrates, for 20 ms.
        assertEquals(20, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void openUrlStartsAViewActivity() {
        Game.send("NATIVE_OPENURL", "{\"url\":\"https://example.com/help\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // NATIVE_OPENURL starts an ACTION_VIEW intent whose data is the URL as sent.
        assertEquals("https://example.com/help", intent.getDataString());
    }

    @Test
    public void deviceInfoIsSentAndScaleKept() throws Exception {
        // Reset so the 1.5 read below can only come from this message.
        ViewUtils.deviceScale = 0;
        Game.send("VIEWADAPTER_INIT", "{\"scale\":1.5}");
        JSONObject info = Game.answers("SYSTEM_INFO_EVENT").get(0);
        assertEquals(Build.MODEL, info.getString("model"));
        // Under Robolectric the reported toolbar height is 0.
        assertEquals(0, info.getInt("toolBarHeight"));
        assertTrue(info.has("sign"));
        assertEquals(1.5, ViewUtils.getDeviceScale(), 0);
    }

    @Test
    public void deviceInfoSignJoinsEachCertificate() throws Exception {
        // Two certificates are put in the package info; sign holds the upper-case hex SHA1 of
        // each, 40 digits apiece, joined by a comma in certificate order.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature("0102"), new Signature("0304")};
        Game.send("VIEWADAPTER_INIT", "{\"scale\":1.5}");
        assertEquals("0CA623E2855F2C75C842AD302FE820E41B4D197D,C512123626A98914CB55A769DB20808DB3DF3AF7",
                Game.answers("SYSTEM_INFO_EVENT").get(0).getString("sign"));
    }

    @Test
    public void appsflyerSecondInitLogsAnError() throws Exception {
        // MainActivity already ran init at start, so this second call answers an error log tagged
        // Appsflyer.
        AppsflyerManager.init();
        JSONObject log = Game.answers("CALL_JSLOGS").get(0);
        assertEquals("error", log.getString("type"));
        assertEquals("Appsflyer", log.getString("tag"));
    }

    @Test
    public void shakeSendsEachNewHighestOrLowestX() throws Exception {
        SensorManager sensorManager = activity.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer must exist before the second activity is set up, so its listener can
        // register for it.
        shadowOf(sensorManager).addSensor(accelerometer);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShakeListener listener = controller.get().shakeListener;
        // From a start of 9.8: 10 is a new highest and is sent, 9.9 lies within the range seen, 5
        // is a new lowest and is sent, and 6 lies within.
        listener.clear(new JSONObject("{\"x\":\"9.8\"}"));
        for (float x : new float[] {10f, 9.9f, 5f, 6f}) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {x, 0, 0}).build());
        }
        List<Double> sent = new ArrayList<>();
        for (JSONObject params : Game.answers("NATIVE_ACCEL_BACK")) {
            sent.add(params.getDouble("x"));
        }
        assertEquals(Arrays.asList(10.0, 5.0), sent);

        // Pausing unregisters the listener from the accelerometer and resuming registers it again.
        controller.pause();
        assertFalse(shadowOf(sensorManager).hasListener(listener, accelerometer));
        controller.resume();
        assertTrue(shadowOf(sensorManager).hasListener(listener, accelerometer));
    }

    @Test
    public void alarmBroadcastReachesTheReceiver() {
        // An explicit broadcast to AlarmReceiver carrying msg, sub and content; idling the looper
        // delivers it, and the receiver logs "alarmTest 2" under tag "krma. ".
        activity.sendBroadcast(new Intent(activity, AlarmReceiver.class)
                .putExtra("msg", "m").putExtra("sub", "s").putExtra("content", "c"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alarmTest 2", ShadowLog.getLogsForTag("krma. ").get(0).msg);
    }

    @Test
    public void topActivityIsOnlyThisPackage() {
        ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
        // Not top with no tasks or with another package's activity on top; top once this package's
        // activity leads the task.
        shadowOf(activityManager).setTasks(Collections.emptyList());
        assertFalse(AlarmReceiver.isTopActivity(activity));

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("other.app", "other.app.Main");
        shadowOf(activityManager).setTasks(Collections.singletonList(task));
        assertFalse(AlarmReceiver.isTopActivity(activity));

        task.topActivity = new ComponentName(activity, MainActivity.class);
        assertTrue(AlarmReceiver.isTopActivity(activity));
    }
}
