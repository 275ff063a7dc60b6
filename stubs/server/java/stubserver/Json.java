/*
 * Replacement for the app's backend (not available): the tiny JSON writer its replies are built with.
 * No JSON library on purpose: an object is an ordered map, values are null, Boolean, Number, String,
 * Json or a List of those.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final Map<String, Object> fields = new LinkedHashMap<>();

	static Json obj() {
		return new Json();
	}

	Json put(String name, Object value) {
		fields.put(name, value);
		return this;
	}

	Object get(String name) {
		return fields.get(name);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, this);
		return sb.toString();
	}

	/** A JSON array of the given values. */
	static String array(Collection<?> values) {
		StringBuilder sb = new StringBuilder();
		write(sb, new ArrayList<>(values));
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Json j) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : j.fields.entrySet()) {
				if (!first) sb.append(',');
				first = false;
				quote(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List<?> list) {
			sb.append('[');
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) sb.append(',');
				write(sb, list.get(i));
			}
			sb.append(']');
		} else if (v instanceof Double d) {
			if (d.isNaN() || d.isInfinite()) sb.append("null");
			else sb.append(d);
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			quote(sb, v.toString());
		}
	}

	/** Writes s as a JSON string literal. */
	static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"' -> sb.append("\\\"");
				case '\\' -> sb.append("\\\\");
				case '\n' -> sb.append("\\n");
				case '\r' -> sb.append("\\r");
				case '\t' -> sb.append("\\t");
				case '\b' -> sb.append("\\b");
				case '\f' -> sb.append("\\f");
				default -> {
					if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
