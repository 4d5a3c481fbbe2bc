package pelteno;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Parses JSON text into Maps (objects), Lists (arrays), Strings, Numbers and Booleans.
 */
public class JsonParser {
	private static final ObjectMapper mapper = new ObjectMapper();

	public static Object parse(String text) throws Exception {
		return mapper.readValue(text, Object.class);
	}
}
