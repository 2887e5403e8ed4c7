/*
 * Maps the type strings of page events to constants. The of method matches the lowercase wire
 * name, so "event" gives EVENT, and unknown or null names throw.
 */
package com.soltevo.webmidi.score.core.callback;

import java.security.InvalidParameterException;

public enum  EventType {
    ERROR("error"),EVENT("event"),SYNC("sync");
    public String name;

    EventType(String name) {
        this.name = name;
    }

    public static EventType of(String typeName){
        for (EventType eventType : EventType.values()) {
            if(eventType.name.equals(typeName)){
                return eventType;
            }
        }
        throw new InvalidParameterException("unsupport typeName:"+typeName);
    }
}
