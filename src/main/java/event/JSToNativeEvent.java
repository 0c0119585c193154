/*
 * Names of the in-app purchase events the game sends in; the bridge hands each to EventManager
 * under this exact string, so a name and its value must match.
 */
package event;

/**
 * 游戏脚本发给原生层的事件名
 */
public class JSToNativeEvent {
    public static final String NATIVE_INAPP_BUYINIT = "NATIVE_INAPP_BUYINIT";
    public static final String NATIVE_INAPP_BUYGOODINIT = "NATIVE_INAPP_BUYGOODINIT";
    public static final String NATIVE_INAPP_PURCHASE = "NATIVE_INAPP_PURCHASE";
    public static final String NATIVE_INAPP_QUERY_PURCHASE = "NATIVE_INAPP_QUERY_PURCHASE";
    public static final String NATIVE_INAPP_CONFORMORDER = "NATIVE_INAPP_CONFORMORDER";
}
