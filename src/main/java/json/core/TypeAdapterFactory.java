/*
 * Creates a TypeAdapter for a requested type, given the Gson instance.
 */
package json.core;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

public interface TypeAdapterFactory {

	public abstract <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
