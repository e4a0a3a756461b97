package com.melvonix.android.framework.volley;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvonix.android.framework.util.CaseFormat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A generic class for representing records parsed from JSON.
 */
public abstract class JsonRecord implements JsonRepresentation {
	private static final String TAG = "JsonRecord";

	public JsonRecord() {}

	/**
	 * Use reflection to determine what methods are available for setting
	 * properties and attempt to set them all.
	 *
	 * @param jsonObject A {@link JSONObject} to use to update the object's properties.
	 */
	public JsonRecord(@NonNull JSONObject jsonObject) throws JSONException {
		// This runs inside the superclass constructor, before a subclass's own field initialisers.
		// A subclass field with an explicit initialiser overwrites whatever its setter stored
		// here.
		updateWithJson(jsonObject);
	}

	@Override
	public void updateWithJson(@NonNull JSONObject jsonObject) {
		// Find all methods on this object and attempt to update them.
		for(Method method : this.getClass().getDeclaredMethods()) {
			// Attempt to find the JSONObject for this property.
			String methodName = method.getName();
			// Only methods declared on the concrete class are scanned, so setters inherited from a
			// superclass are not called. A method qualifies by its "set" prefix alone.
			if(methodName.length() >= 3 && methodName.substring(0, 3).equals("set") && method.getParameterTypes().length == 1) {
				// The JSON key is the rest of the method name after "set", converted by
				// CaseFormat. A key absent from the JSON leaves the property untouched.
				String key = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, methodName.substring(3));
				Class[] parameterTypes = method.getParameterTypes();
				Class parameterType = parameterTypes[0];
				try {
					Object object = jsonObject.opt(key);
					if(object != null) {
						// Transform the object if it is a complex type before setting it.
						if(object.getClass() == JSONObject.class) {
							try {
								// A nested object must have a class in this record's package,
								// named after its key. A missing class skips the setter, while a
								// class that fails to build passes null to it.
								object = getObject((Class) Class.forName(String.format("%s.%s", this.getClass().getPackage().getName(), CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, key))), (JSONObject) object);
							}
							catch (ClassNotFoundException e) {
								Log.d(TAG, "JSON key " + key + " Java class not found");
								continue;
							}
						}
						else if(object.getClass() == JSONArray.class) {
							// Build a collection of the same type called out in the method.
							JSONArray jsonArray = (JSONArray) object;
							ArrayList arrayList = new ArrayList();
							object = arrayList;
							for (int i = 0; i < jsonArray.length(); i++) {
								Object o = jsonArray.opt(i);
								if (o.getClass() == JSONObject.class) {
									// The element class is read from the setter's generic
									// parameter, so the setter must take a parameterised
									// collection. Elements that cannot be built are left out of
									// the list.
									Type type = ((ParameterizedType) method.getGenericParameterTypes()[0]).getActualTypeArguments()[0];
									Object subObject = getObject((Class) type, (JSONObject) o);
									if (subObject != null) {
										arrayList.add(subObject);
									}
								}
								else {
									// Not working on a complex collection, so just copy the contents.
									arrayList.add(o);
								}
							}
						}
						else if(parameterType == Date.class) {
							// Attempt to convert the object to a date.
							if(object.getClass() == String.class) {
								// A string that cannot be parsed passes null to the setter.
								object = getDate((String) object);
							}
							else if(object.getClass() == Long.class) {
								// Numeric dates are read as milliseconds since the epoch.
								object = new Date((Long) object);
							}
						}
						method.invoke(this, object);
					}
				}
				catch (Exception e) {
					// Any failure skips only this setter; the remaining properties are still
					// processed.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Attempt to convert a date string into a date by using known pattern strings.
	 *
	 * @param dateString A date string.
	 *
	 * @return A date if a match for the date string is found, otherwise {@code null}.
	 */
	@Nullable
	protected Date getDate(@NonNull String dateString) {
		// Use a map to match a date pattern with an expected date format.
		Map<String, String> patternMap = new LinkedHashMap<>();
		patternMap.put("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		patternMap.put("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}", "yyyy-MM-dd'T'HH:mm:ssZ");
		patternMap.put("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}", "yyyy-MM-dd HH:mm:ss");
		patternMap.put("\\d{4}-\\d{2}-\\d{2}", "yyyy-MM-dd");
		patternMap.put("\\d{8}", "yyyyMMdd");

		for(String key : patternMap.keySet()) {
			Pattern pattern = Pattern.compile(key);
			Matcher matcher = pattern.matcher(dateString);
			// The first pattern found anywhere in the string fixes the format. If parsing then
			// fails, null is returned without trying the other patterns.
			if(matcher.find()) {
				String dateFormatString = patternMap.get(key);
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatString, Locale.getDefault());
				try {
					return simpleDateFormat.parse(dateString.replaceFirst("Z$", "+0000"));
				}
				catch (ParseException ignored) {
				}
				break;
			}
		}
		return null;
	}

	/**
	 * Create an object based on JSON data by looking up the key being processed and
	 * finding a class with that name. Then pass the discovered class and JSON data to
	 * {@link #getObject(Class, JSONObject)} and return the result.
	 *
	 * @param jsonKey A key which describes potentially returned objects.
	 * @param jsonObject A {@link JSONObject} to parse.
	 * @return An object if a matching class is found and able to be created, otherwise {@code null}.
	 */
	@Nullable
	protected JsonRepresentation getObject(@NonNull String jsonKey, @NonNull JSONObject jsonObject) {
		try {
			// The class is looked up in the same package as the concrete record class.
			Class objectClass = Class.forName(String.format("%s.%s", this.getClass().getPackage().getName(), CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, jsonKey)));
			return getObject(objectClass, jsonObject);
		}
		catch (ClassNotFoundException e) {
			Log.d(TAG, "Class for JSON key " + jsonKey + " not found");
			return null;
		}
	}

	/**
	 * Create an object based on JSON data by finding a constructor expecting {@link JSONObject}.
	 *
	 * @param objectClass A class type.
	 * @param jsonObject A {@link JSONObject} to parse.
	 * @return An object of the specified type if reflection succeeds, otherwise {@code null}.
	 */
	@Nullable
	protected <T extends JsonRepresentation> JsonRepresentation getObject(Class<T> objectClass, @NonNull JSONObject jsonObject) {
		try {
			// This needs a constructor taking exactly one JSONObject. Any failure, including an
			// exception thrown by that constructor, yields null.
			Constructor constructor = objectClass.getDeclaredConstructor(JSONObject.class);
			return (JsonRepresentation) constructor.newInstance(jsonObject);
		}
		catch (Exception e) {
			Log.d(TAG, "Exception caught attempting to convert JSON to " + objectClass.getSimpleName() + ": " + e);
			return null;
		}
	}
}
