/*
 * One static map, shared by every caller, ties each event name to its listeners: add appends to a
 * list and send walks it.
 */
package utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands each event's data to every listener added for it, in the order added.
 */
public class EventManager {
    private static Map<String, List<IMessage>> listeners = new HashMap<>();

    public static void add(String event, IMessage listener){
        // A listener added twice is kept twice and called twice; nothing ever removes one.
        if(!listeners.containsKey(event)){
            listeners.put(event, new ArrayList<IMessage>());
        }
        listeners.get(event).add(listener);
    }

    public static void send(String event, Object data){
        List<IMessage> list = listeners.get(event);
        // An event nobody listens for is dropped silently.
        if(list == null){
            return;
        }
        for (IMessage listener : list) {
            listener.recvMsg(event, data);
        }
    }
}
