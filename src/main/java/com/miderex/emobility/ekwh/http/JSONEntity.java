package com.miderex.emobility.ekwh.http;

import android.util.Log;

import ekwh.model.Entity;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Utility class to access JSON properties.
 *
 */
public class JSONEntity extends Entity {

	/**
	 * Not serialized; getObj() rebuilds it from json after deserialization.
	 */
	private transient JSONObject obj;
	
	private final String json;

	JSONEntity(JSONObject obj) {
		this.obj = obj;
		this.json = obj.toString();
	}

	/**
	 * Content that parses to an array or a primitive is rejected, not wrapped.
	 */
	public static JSONEntity parseEntityContent(String content) throws JSONException {
		Object json = new JSONTokener(content).nextValue();
		if (json instanceof JSONObject) {
			return new JSONEntity((JSONObject) json);
		} else {
			throw new JSONException("Entity is not a JSON object");
		}
	}
	
	/** 
	 * Parses given JSON object
	 * 
	 * @param json json object string
	 * @return new instance of {@link JSONEntity}
	 */
	public static JSONEntity parse(String json) {
		// Never returns null; any parse failure gives an empty object.
		JSONEntity entity = null;
		try {
			entity = parseEntityContent(json);
		} catch (JSONException e) {
			entity = new JSONEntity(new JSONObject());
		}
		return entity;
	}

	/** 
	 * Parses given {@link Map} with {@link String} as key and {@link Object} as value.
	 * If the value is a {@link Map} again, the process is repeated.
	 * 
	 * @param object some object with {@link String} keys and {@link Object} values, e.g. {@link Map}.
	 * @return new instance of {@link JSONEntity}
	 */
	public static JSONEntity parseSimpleMapEntity(Map<String, Object> object) {
		return new JSONEntity(parseSimpleMapObject(object));
	}
	
	/**
	 * Parses given {@link Map} with {@link String} as key and {@link Object} as value.
	 * If the value is a {@link Map} again, the process is repeated.
	 * 
	 * @param object some object with {@link String} keys and {@link Object} values, e.g. {@link Map}.
	 * @return {@link JSONObject} out given {@link Map}
	 */
	public static JSONObject parseSimpleMapObject(Map<String, Object> object) {
		JSONObject jsonObject = new JSONObject();

		if (object != null && !object.isEmpty()) {
			try {
				for (Map.Entry<String, Object> entry : object.entrySet()) {
					// Map values are converted recursively.
					if (entry.getValue() instanceof Map<?, ?>) {
						jsonObject.put(entry.getKey(), parseSimpleMapObject((Map<String, Object>) entry.getValue()));
					} else {
						jsonObject.put(entry.getKey(), entry.getValue());
					}
				}
			} catch (JSONException e) {
				// A failing put ends the loop, so the entries after it are dropped and the partly
				// filled object is returned.
				Log.e("ekwh", "", e);
			}
		}
		return jsonObject;
	}

	@Override
	public String getString(String key) {
		// Returns null when the key is missing.
		String result = null;
		try {
			result = getObj().getString(key);
		} catch (JSONException ex) {
			
		}
		return result;
	}

	@Override
	public Entity getEntity(String key) {
		// Null when the key is missing or its value is not an object.
		Entity result = null;
		try {
			result = new JSONEntity(getObj().getJSONObject(key));
		} catch (JSONException ex) {
		}
		return result;
	}

	@Override
	public Iterable<Entity> getArray(String key) {
		// Null, not an empty iterable, when the key is missing or its value is not an array.
		Iterable<Entity> result = null;
		try {
			final JSONArray arr = getObj().getJSONArray(key);
			result = new Iterable<Entity>() {

				@Override
				public Iterator<Entity> iterator() {
					return new Iterator<Entity>() {
						int i = 0;
						// The length is fixed when the iterator is created.
						int max = arr.length();

						@Override
						public boolean hasNext() {
							return i < max;
						}

						@Override
						public Entity next() {
							Entity entity = null;
							try {
								// i is incremented before the lookup can fail, so a non-object
								// element gives null and iteration moves on.
								entity = new JSONEntity(arr.getJSONObject(i++));
							} catch (JSONException ex) {
							}
							return entity;
						}

						@Override
						public void remove() {
							throw new UnsupportedOperationException();
						}
					};
				};
			};

		} catch (JSONException e) {
		}
		return result;
	}

	@Override
	public List<String> getPrimitiveArray(String key) {
		throw new UnsupportedOperationException("Thanks for trying");
	}

	@Override
	public boolean isArray(String key) {
		// True only when the key holds an array; a missing key or any other type gives false.
		boolean result = false;
		try {
			getObj().getJSONArray(key);
			// result unused, just to enforce the Exception for a non-existing array
			result = true;
		} catch (JSONException ex) {
			result = false;
		}
		return result;
	}

	@Override
	public boolean has(String key) {
		boolean result;
		try {
			result = getObj().has(key);
		} catch (JSONException e) {
			result = false;
		}
		return result;
	}

	private JSONObject getObj() throws JSONException {
		if (obj == null) {
			// Parses again from the stored string when the transient object is gone.
			obj = (JSONObject) new JSONTokener(new String(json.getBytes(), Charset.forName("UTF-8"))).nextValue();
		}
		return obj;
	}

	@Override
	public String toEntityString() {
		return json;
	}
}
