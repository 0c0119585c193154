/*
 * Gives each test a fresh start and reads the plug-in's replies back out of the log: start empties
 * the store account and points the bridge at Game.OnNativeMessage, send posts a bridge message and
 * runs the main looper, and answers and statuses parse what UnitySendMessage logged since the last
 * clear.
 */
package utils;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * The tests' one helper: plays Android's and the game's part, as UnityHost does. It launches the
 * plug-in's activity with an empty store account, sends messages and reads the answers.
 */
public class Game {
    public static MainActivity start() {
        // The account's lists are static, so without this, purchases from an earlier test would
        // stay.
        BillingClient.clearAccount();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeBridgeExpand.init("Game", "OnNativeMessage");
        // Drops startup logs so answers see only messages sent after start.
        ShadowLog.clear();
        return activity;
    }

    public static void send(String event, String params) {
        // params are pasted in raw and must be JSON text: ("E", "{\"a\":1}") sends
        // {"event":"E","params":{"a":1}}.
        NativeBridgeExpand.onMessage("{\"event\":\"" + event + "\",\"params\":" + params + "}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The params of each message the game got under event, in order. */
    public static List<JSONObject> answers(String event) throws JSONException {
        List<JSONObject> answers = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            // A logged reply reads "Game.OnNativeMessage {...}"; the JSON is everything after the
            // first space.
            JSONObject message = new JSONObject(item.msg.substring(item.msg.indexOf(' ') + 1));
            if (message.getString("event").equals(event)) {
                // Absent or non-object params give null entries.
                answers.add(message.optJSONObject("params"));
            }
        }
        return answers;
    }

    /** The status of each NATIVE_INAPP_PURCHASE_BACK, in order. */
    public static List<Integer> statuses() throws JSONException {
        List<Integer> statuses = new ArrayList<>();
        for (JSONObject params : answers("NATIVE_INAPP_PURCHASE_BACK")) {
            statuses.add(params.getInt("status"));
        }
        return statuses;
    }
}
