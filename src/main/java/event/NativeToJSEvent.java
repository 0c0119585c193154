/*
 * Event name under which the plug-in answers purchase results to the game.
 */
package event;

/**
 * 原生层发给游戏脚本的事件名
 */
public class NativeToJSEvent {
    public static final String NATIVE_INAPP_PURCHASE_BACK = "NATIVE_INAPP_PURCHASE_BACK";
}
