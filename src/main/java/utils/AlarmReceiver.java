/*
 * A broadcast receiver that reads the msg, sub and content extras from an incoming intent and
 * checks whether this app owns the foreground task.
 */
package utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
    private static final int NOTIFICATION_ID = 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra("msg");
        String sub = intent.getStringExtra("sub");
        String content = intent.getStringExtra("content");
        Log.d("krma. ","alarmTest 2");
        if(isTopActivity(context)){

        }
    }

    /**
     * Asks ActivityManager for at most one running task, the front one, and compares the package
     * of its top activity with this app's package. If no task comes back, the answer is false.
     */
    protected static boolean isTopActivity(Context context) {
        String packageName = context.getPackageName();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);

        if (runningTaskInfos.size() > 0) {
            Log.d("test","---------------包名-----------"+runningTaskInfos.get(0).topActivity.getPackageName());
            return packageName.equals(runningTaskInfos.get(0).topActivity.getPackageName());
        }else{
            return false;
        }
    }
}
