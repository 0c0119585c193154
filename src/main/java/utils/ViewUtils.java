/*
 * Handles three script-side events: viewport adapter setup, vibration and opening a URL. Adapter
 * setup stores its data for getDeviceScale and posts a device-info report to the script side as
 * SYSTEM_INFO_EVENT. Vibration and URL opening use the current Unity activity's system services
 * and intents.
 */
package utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONObject;

public class ViewUtils implements IMessage {

    private static ViewUtils _instance;
    /**
     * Cached scale read from adapterData; 0 means it has not been read yet.
     */
    public static double deviceScale;
    /**
     * Set by VIEWADAPTER_INIT; until then getDeviceScale returns 1.
     */
    public static JSONObject adapterData = null;

    /**
     * Each construction subscribes to the three events. init keeps a single instance, so they are
     * only subscribed once through it.
     */
    public  ViewUtils(){
        EventManager.add("VIEWADAPTER_INIT",this);
        EventManager.add("DEVICE_VIBRATOR",this);
        EventManager.add("NATIVE_OPENURL",this);
    }
    public static  void init(){
        if(_instance == null){
            _instance = new ViewUtils();
        }
    }

    @Override
    public void recvMsg(String event, Object data) {
        // All three events expect JSONObject data.
        JSONObject jsonObject = (JSONObject) data;

        if(event.equals("VIEWADAPTER_INIT")){
            adapterData = jsonObject;
            _initDeveiceInfo();
        }else if(event.equals("DEVICE_VIBRATOR")){
            vibrator(jsonObject);
        }else if(event.equals("NATIVE_OPENURL")){
            openUrl(jsonObject);
        }
    }

    // Reports the display cutout height, device model and signing SHA1 to the script side
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private static void _initDeveiceInfo(){
        final View decorView = UnityPlayer.currentActivity.getWindow().getDecorView();
        // Runs the work later on the decor view's UI thread, which is where its root window insets
        // are read.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                int noTouchHeight = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();
                    if (displayCutout != null) {
                        Log.d("notouch", "notouch:"+displayCutout.getSafeInsetTop()+"_"+
                                displayCutout.getSafeInsetLeft()+"_"+
                                displayCutout.getSafeInsetRight());
                        // A top inset of 10 pixels or less is reported as 0. For example, 8 gives
                        // a toolBarHeight of 0 and 80 gives 80.
                        if(displayCutout.getSafeInsetTop() > 10){
                            noTouchHeight = displayCutout.getSafeInsetTop();
                        }
                    } else {
                        Log.d("notouch", "notouch is not touch");
                    }
                } else {
                    Log.d("Laya", "notouch is lower device");
                }

                String keySha1 = "";
                ArrayList<String> signInfo = AppSigning.getSignInfo(UnityPlayer.currentActivity,"SHA1");
                // Joins the SHA1 entries with commas and no trailing comma, so [A, B] gives "A,B".
                // A null or empty list leaves sign empty.
                if (signInfo != null && signInfo.size() >= 1) {
                    int size = signInfo.size();
                    for (int i = 0; i < size; ++i) {
                        if (i < size -1) {
                            keySha1 += signInfo.get(i) + ",";
                        } else {
                            keySha1 += signInfo.get(i);
                        }
                    }
                }

                JSONObject data = JsonUtils.putMultyKeyValue(null,"model",Build.MODEL,"toolBarHeight", noTouchHeight, "sign", keySha1);
                NativeBridgeExpand.sendMessageToJs("SYSTEM_INFO_EVENT",data);
            }
        });
    }


    public static  double getDeviceScale(){
        if(adapterData == null){
            return  1;
        }
        // Reads scale once and caches it. The value must be a Double because it is cast from
        // Object, and a stored scale of 0 is read again on every call.
        if(deviceScale == 0){
            deviceScale = (double)JsonUtils.getJsonValue(adapterData, "scale");
        }
        return  deviceScale;
    }

    public static void vibrator(JSONObject data) {
        Vibrator vibrator = (Vibrator) UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // time must be an Integer. A value of 0 falls back to 20 ms, so time 0 vibrates for 20 ms
        // and time 50 for 50 ms.
        long repeat = (int)JsonUtils.getJsonValue(data, "time");
        if (repeat == 0) {
            repeat = 20;
        }
        if (vibrator.hasVibrator()) {
            // From API 26 on, a one-shot effect at default amplitude is used; older devices use
            // the plain duration call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(repeat, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(repeat);
            }
        }
    }

    /**
     * Opens url with ACTION_VIEW from the Unity activity, which leaves the choice of handler to
     * the system.
     */
    public static void openUrl(JSONObject data) {
        String url = (String)JsonUtils.getJsonValue(data, "url");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        UnityPlayer.currentActivity.startActivity(intent);
    }


}
