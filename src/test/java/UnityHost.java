/*
 * Feeds a file of bridge messages to the plug-in under Robolectric and prints, per message, the
 * replies and device actions it caused.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

import utils.MainActivity;
import utils.NativeBridgeExpand;

/**
 * The example: plays the host's part, Unity's, and no more. It launches the plug-in's activity, points
 * the bridge at a game object, hands it each line of the file named by -Dmessages, and prints what came
 * back to the game (each UnitySendMessage) and what the device was asked to do.
 * Run it with: mvn -q test -Dtest=UnityHost -Dmessages=examples/messages.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Replies are addressed to NativeBridge.OnNativeMessage, which prefixes each logged reply.
        NativeBridgeExpand.init("NativeBridge", "OnNativeMessage");
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        // The messages property must be set: without it Paths.get gets null and the run fails
        // before any message.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("game -> plug-in: " + line);
            // Clearing the log per line keeps each printout to that line's replies.
            ShadowLog.clear();
            NativeBridgeExpand.onMessage(line);
            // Runs work the message posted to the main thread, so its replies are logged before
            // they are read.
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
                System.out.println("plug-in -> game: " + item.msg);
            }
            if (vibrator.isVibrating()) {
                System.out.println("device: vibrates " + vibrator.getMilliseconds() + " ms");
                // Cancelled so the next line does not report this vibration again.
                activity.getSystemService(Vibrator.class).cancel();
            }
            // Taking the next started intent removes it, so each is printed once.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                System.out.println("device: starts activity " + intent.getAction() + " " + intent.getData());
            }
        }
    }
}
