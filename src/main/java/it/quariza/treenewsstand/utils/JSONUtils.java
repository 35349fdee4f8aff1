/*
 * Provides a Jackson deserializer that reads flag values sent as text, numbers or booleans as a
 * Boolean.
 */
package it.quariza.treenewsstand.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Jackson helpers.
 */
public class JSONUtils {

	/**
	 * Reads "1"/"0" (also 1/0, true/false) as a boolean.
	 */
	public static class BoolToStringZeroOneDeserializer extends JsonDeserializer<Boolean> {
		@Override
		public Boolean deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			String value = p.getValueAsString();
			// Anything other than "1" or a case-insensitive "true", including "0", null or "yes",
			// reads as false.
			return "1".equals(value) || "true".equalsIgnoreCase(value);
		}
	}
}
