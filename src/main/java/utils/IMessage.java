/*
 * Callback that EventManager.send calls with the event name and its data.
 */
package utils;

/**
 * Receives the params of every event it is added for in EventManager.
 */
public interface IMessage {
    void recvMsg(String event, Object data);
}
