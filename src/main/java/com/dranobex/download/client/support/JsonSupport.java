/*
 * Static JSON helpers built on Jackson: one serializer writes compact text, one writes indented
 * text, and three readers produce an object, a typed list or a typed map. Every call creates and
 * configures its own ObjectMapper with JavaTimeModule, so java.time values are handled and no
 * mapper state is shared between calls. Jackson's IOException failures are rethrown as unchecked
 * RuntimeException, and where Spring Assert checks are present they reject null or blank arguments
 * up front with IllegalArgumentException.
 */
package com.dranobex.download.client.support;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class JsonSupport {

    public static String convertToJson(Object obj) {
        Assert.notNull(obj, "Cannot serialize null value to JSON");
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(SerializationFeature.INDENT_OUTPUT);
            // With this disabled, java.time values are written as ISO-8601 text rather than
            // numeric timestamps.
            mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
            // Objects with no serializable properties become {} instead of raising an error.
            mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
            mapper.registerModule(new JavaTimeModule());
            return mapper.writeValueAsString(obj);
        } catch (IOException e) {
            throw new RuntimeException("Failed to convert object to JSON", e);
        }
    }

    public static String convertToJsonWithPrettyPrint(Object obj) {
        Assert.notNull(obj, "Cannot serialize null value to JSON");
        try {
            ObjectMapper mapper = new ObjectMapper();
            // FAIL_ON_EMPTY_BEANS stays enabled here, so unlike convertToJson, an object with no
            // serializable properties makes this method throw.
            mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
            mapper.registerModule(new JavaTimeModule());
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
        } catch (IOException e) {
            throw new RuntimeException("Failed to convert object to JSON with pretty print", e);
        }
    }


    public static <T> T convertFromJson(String json, Class<T> outputClass) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.registerModule(new JavaTimeModule());
            mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

            return mapper.readValue(json, outputClass);
        } catch (IOException e) {
            throw new RuntimeException("Failed to convert JSON to object " + outputClass, e);
        }
    }

    public static <E> List<E> convertJsonToList(String json, Class<E> elementType) {
        Assert.notNull(elementType, "ElementType cannot be null");
        // A blank string fails this check before any parsing is attempted.
        Assert.isTrue(StringUtils.isNotBlank(json), "Given JSON is empty or null");
        try {
            final ObjectMapper mapper = new ObjectMapper();
            mapper.registerModule(new JavaTimeModule());
            mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
            // Passing List with the element class keeps the element type past generic erasure, so
            // entries come back as elementType rather than as generic maps.
            return mapper.readValue(json, mapper.getTypeFactory().constructParametricType(List.class, elementType));
        } catch (IOException e) {
            throw new RuntimeException("Failed to convert JSON to List<" + elementType + ">", e);
        }
    }

    public static <K, V> Map<K, V> convertJsonToMap(String json, Class<K> keyClass, Class<V> valueClass) {
        Assert.notNull(keyClass, "KeyElementType cannot be null");
        Assert.notNull(valueClass, "ValueElementType cannot be null");
        Assert.isTrue(StringUtils.isNotBlank(json), "Given JSON is empty or null");
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.registerModule(new JavaTimeModule());
            mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
            // Built from the given classes, so the values are of the requested class.
            return mapper.readValue(json, mapper.getTypeFactory().constructMapType(Map.class, keyClass, valueClass));
        } catch (IOException e) {
            throw new RuntimeException("Failed to convert JSON to Map<" + keyClass + ", " + valueClass + ">", e);
        }
    }
}
