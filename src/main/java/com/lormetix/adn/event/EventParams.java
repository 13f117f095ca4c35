/*
 * Collects event parameters in a LinkedHashMap; put returns this for chaining, and a repeated key
 * keeps its first position with the newer value.
 */
package com.lormetix.adn.event;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of one analytics event, in insertion order.
 */
public class EventParams {
    public final Map<String, Object> values = new LinkedHashMap<>();

    public EventParams put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
