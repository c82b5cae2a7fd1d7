/*
 * Holds one JSON scalar, a Boolean, Number or String, and converts it between these views.
 * getAsString renders numbers and booleans as text, and getAsNumber wraps a string in a lazily
 * parsed number. equals compares numbers by value rather than by class: integral types compare as
 * longs and all other numbers as doubles.
 */
package json.core;

import com.google.gson.internal.LazilyParsedNumber;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Objects;

public final class JsonPrimitive extends JsonElement {
	/**
	 * Each constructor rejects null, so this is always a Boolean, Number or String and never
	 * changes.
	 */
	public final Serializable value;

	public JsonPrimitive(Boolean bool) {
		value = Objects.requireNonNull(bool);
	}

	/**
	 * Returns this primitive as a boolean.
	 *
	 * @return the boolean value, or the string form parsed as a boolean.
	 */
	public boolean getAsBoolean() {
		// Only the string "true", in any letter case, gives true for a string primitive; a number
		// such as 1 gives false.
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : Boolean.parseBoolean(getAsString());
	}

	public JsonPrimitive(Number number) {
		value = Objects.requireNonNull(number);
	}

	public Number getAsNumber() {
		// A string is not checked here, so text such as "abc" fails only when the returned
		// number's value is read.
		return value instanceof String ? new LazilyParsedNumber((String) value) : (Number) value;
	}

	public String getAsString() {
		if (value instanceof Number) {
			return getAsNumber().toString();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).toString();
		}
		return (String) value;
	}

	public JsonPrimitive(String string) {
		value = Objects.requireNonNull(string);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		JsonPrimitive other = (JsonPrimitive) obj;
		if (value == null) {
			return other.value == null;
		}
		if (isIntegral(this) && isIntegral(other)) {
			// Integral values compare as longs, so Integer 5 equals Long 5.
			return getAsNumber().longValue() == other.getAsNumber().longValue();
		}
		if (value instanceof Number && other.value instanceof Number) {
			// Any other pair of numbers compares as doubles, so Integer 1 equals Double 1.0.
			double a = getAsNumber().doubleValue();
			// two NaN values count as equal
			double b = other.getAsNumber().doubleValue();
			return a == b || Double.isNaN(a) && Double.isNaN(b);
		}
		// Strings and booleans compare directly, so the string "1" never equals the number 1.
		return value.equals(other.value);
	}

	@Override
	public int hashCode() {
		if (value == null) {
			return 31;
		}
		if (isIntegral(this)) {
			long value = getAsNumber().longValue();
			// Folds the 64-bit value into an int by xoring its high half onto its low half.
			return (int) (value ^ value >>> 32);
		}
		if (value instanceof Number) {
			// Non-integral numbers hash the bit pattern of their double value, folded the same
			// way.
			long value = Double.doubleToLongBits(getAsNumber().doubleValue());
			return (int) (value ^ value >>> 32);
		}
		return value.hashCode();
	}

	public static boolean isIntegral(JsonPrimitive primitive) {
		if (primitive.value instanceof Number) {
			Number number = (Number) primitive.value;
			// Float, Double and any other Number type count as non-integral even when whole, as
			// with Double 2.0.
			return number instanceof BigInteger || number instanceof Long || number instanceof Integer
				|| number instanceof Short || number instanceof Byte;
		}
		return false;
	}
}
