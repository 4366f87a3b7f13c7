package com.fenvabex.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * JSON text to beans and back; fields the bean does not have are ignored.
 */
public final class JacksonUtils {

    /**
     * One mapper serves all calls, as an ObjectMapper is thread-safe once configured. Ignoring
     * unknown properties lets extra server fields through.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JacksonUtils() {
    }

    /** Throws an IOException (a JsonProcessingException) for text that is not such a bean. */
    public static <T> T stringAsBean(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }

    public static String beanAsString(Object bean) {
        try {
            return MAPPER.writeValueAsString(bean);
        } catch (JsonProcessingException e) {
            // Turns the checked exception into an unchecked one, so callers need not catch it.
            throw new IllegalArgumentException("not serializable as JSON: " + bean.getClass().getName(), e);
        }
    }
}
