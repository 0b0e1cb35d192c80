/*
 * A Gson TypeAdapterFactory that takes over only String fields. It reads a JSON null as the empty
 * string and otherwise reads and writes text normally.
 */
package com.norrilin.mobilesdk.util;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a JSON null where a String is expected as "", so parsed cards never hold null text.
 */
public class NullStringToEmptyAdapterFactory<T> implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null tells Gson that this factory does not handle the type, so the next
        // factory is consulted.
        if (type.getRawType() != String.class) {
            return null;
        }
        return (TypeAdapter<T>) new StringAdapter();
    }

    private static class StringAdapter extends TypeAdapter<String> {
        @Override
        public String read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                // The null token must be consumed before returning, or the reader would stay
                // positioned on it.
                reader.nextNull();
                return "";
            }
            // Gson's nextString also accepts a JSON number and returns its text.
            return reader.nextString();
        }

        @Override
        public void write(JsonWriter writer, String value) throws IOException {
            if (value == null) {
                // Writing keeps null as JSON null, so a null string that is written and read back
                // comes in as "".
                writer.nullValue();
                return;
            }
            writer.value(value);
        }
    }
}
