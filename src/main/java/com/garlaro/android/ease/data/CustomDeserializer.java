/*
 * Lets Jackson choose a concrete subclass of T from the keys a JSON object has. Classes in this
 * package register key-to-class pairs. deserialize reads the whole object into a tree, scans its
 * top-level field names in order and converts the tree into the class of the first registered key.
 * An object with no registered key gives null.
 */
package com.garlaro.android.ease.data;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * CustomDeserializer picks the concrete class by the first field name
 * of the JSON object that has a registered class.
 */
public class CustomDeserializer<T> extends StdDeserializer<T> {

    private Map<String, Class<? extends T>> registry = new HashMap<>();

    public CustomDeserializer(Class<T> vc) {
        super(vc);
    }

    /**
     * Registering the same key again replaces its class; package-private, so only this package can
     * register.
     */
    void registerCustomClassAttribute(String attrName, Class<? extends T> cls) {
        registry.put(attrName, cls);
    }

    @Override
    public T deserialize(JsonParser jp, DeserializationContext ctxt) throws
            IOException, JsonProcessingException {
        ObjectMapper mapper = (ObjectMapper) jp.getCodec();
        JsonNode rootNode = mapper.readTree(jp);
        Iterator<Map.Entry<String, JsonNode>> iter = rootNode.fields();
        Class<? extends T> cls = null;
        Map.Entry<String, JsonNode> entry;
        while (iter.hasNext()) {
            entry = iter.next();
            String nodeName = entry.getKey();
            if (registry.containsKey(nodeName)) {
                cls = registry.get(nodeName);
                // Field order decides, not registration order: for {"x":1,"y":2} with both keys
                // registered, the class for "x" is used.
                break;
            }
        }
        if (cls == null)
            return null;
        // Converts the tree already read, so the parser is not read again.
        return mapper.convertValue(rootNode, cls);
    }
}
