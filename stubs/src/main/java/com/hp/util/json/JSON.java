// Stand-in for the controller utility library's JSON codec (the library cannot be had here); hands on to Jackson.
package com.hp.util.json;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Converts objects to and from JSON by their fields. Text read into an interface gives an object
 * whose no-argument methods answer the JSON members of the same names, and which is written as
 * those members.
 */
public final class JSON {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JSON() {
    }

    /**
     * Returns the JSON text of the object, indented when pretty is set.
     */
    public static String toJson(Object object, boolean pretty) {
        Object value = object != null && Proxy.isProxyClass(object.getClass())
                && Proxy.getInvocationHandler(object) instanceof Members
                ? ((Members) Proxy.getInvocationHandler(object)).members : object;
        try {
            return pretty ? MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value)
                    : MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads the JSON text as the given type.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            if (!type.isInterface()) {
                return MAPPER.readValue(json, type);
            }
            Map<?, ?> members = MAPPER.readValue(json, Map.class);
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                    new Members(members)));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Answers an interface's methods from the JSON members it was read from. */
    private static final class Members implements InvocationHandler {

        private final Map<?, ?> members;

        Members(Map<?, ?> members) {
            this.members = members;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            return method.getDeclaringClass() == Object.class ? method.invoke(members, args)
                    : MAPPER.convertValue(members.get(method.getName()), method.getReturnType());
        }
    }
}
