/*
 * Bridges JSON messages between the Unity script side and the native EventManager. onMessage
 * parses an incoming string holding event and params and dispatches it. sendMessageToJs wraps a
 * name and a payload the same way and hands them to UnitySendMessage, using the object and method
 * stored by init, so init must run before anything is sent.
 */
package utils;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeBridgeExpand {
    private static String objName;
    private static String methodName;

    public static void init(String obj,String method){
        objName = obj;
        methodName = method;
    }

    public static void onMessage(String msg) {
        Log.d("Appsflyer","onMessage: "+msg.toString());
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String event = jsonObject.getString("event");
            // A missing params and a JSON-null params both dispatch null, so receivers must accept
            // null data.
            if(jsonObject.has("params") && !jsonObject.isNull("params")){
                EventManager.send(event,jsonObject.getJSONObject("params"));
            }else{
                EventManager.send(event,null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void sendMessageToJs(String name, JSONObject mes){
        JSONObject msg = new JSONObject();
        try {
            msg.put("event", name);
            msg.put("params", mes);
            UnityPlayer.UnitySendMessage(objName,methodName, msg.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*-------print js console logs-------*/
    public static void callJSLogs(String message, String type, String tag) {
        JSONObject mes = JsonUtils.putMultyKeyValue(null, "message", message, "type", type, "tag", tag);
        sendMessageToJs("CALL_JSLOGS", mes);
    }
}
