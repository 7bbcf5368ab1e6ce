package com.vmware.o11n.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Writes a string value masked, so that a secret such as a password never reaches the JSON in
 * plain text. The mask has a fixed length and tells nothing of the value.
 */
public class JsonStringObfuscator extends JsonSerializer<String> {

    private static final String MASK = "********";

    @Override
    public void serialize(String value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(MASK);
    }
}
