/*
 * Tracks the accelerometer's X axis and reports to the script side each time X sets a new maximum
 * or minimum. init fetches the sensor through the current Unity activity and registers at normal
 * delay, and onPause and onResume unregister and re-register it. The bounds are static and start
 * at 0, and clear resets both of them to a given value.
 */
package utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

class ShakeListener implements SensorEventListener {
    private static SensorManager mSensorManager;
    private static Sensor mAccelerometer;
    private static float maxX,minX;

    public  void  init(){
        mSensorManager = (SensorManager) UnityPlayer.currentActivity.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        onResume();
    }

    void onResume() {
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    void onPause() {
        Log.d("krma.","unregister");
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        xValueBack(event.values[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Example: with both bounds at 0, readings 2, 1 and -3 send 2 and -3. The 1 falls inside the
     * bounds and is dropped.
     */
    private void xValueBack(float  x){
        if(x > maxX){
            maxX = x;
            NativeBridgeExpand.sendMessageToJs("NATIVE_ACCEL_BACK", JsonUtils.putMultyKeyValue(null,"x",x));
        }else if(x < minX){
            minX = x;
            NativeBridgeExpand.sendMessageToJs("NATIVE_ACCEL_BACK", JsonUtils.putMultyKeyValue(null,"x",x));
        }
    }

    public void clear(JSONObject data){
        String value = (String) JsonUtils.getJsonValue(data, "x");
        Log.d("krma. clear",value);
        // The x value must be a string holding a float. It becomes both bounds, so only readings
        // beyond it are reported afterwards.
        maxX = minX = Float.parseFloat(value);
    }

}
