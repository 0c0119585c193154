/*
 * Keeps one instance. The first init runs its SDK setup and subscribes it to APPSFLYER_TRACK, and
 * later calls only send an error log to the script side. That event's data is cast to JSONObject
 * and passed to trackEvent.
 */
package platform.Appsflyer;

import org.json.JSONObject;

import utils.EventManager;
import utils.IMessage;
import utils.NativeBridgeExpand;

public class AppsflyerManager implements IMessage {
  private static AppsflyerManager _instance;

  public static void init(){
    if(_instance == null){
      _instance = new AppsflyerManager();
      _instance.initSDK();
      EventManager.add("APPSFLYER_TRACK",_instance);
    }else{
      NativeBridgeExpand.callJSLogs("Appsflyer已经初始化过", "error", "Appsflyer");
    }
  }

  private void initSDK(){

  }

  @Override
  public void recvMsg(String event, Object data) {
    switch (event) {
      case "APPSFLYER_TRACK":
        trackEvent((JSONObject)data);
        break;
    }
  }

  private void trackEvent(JSONObject data){
  }
}
