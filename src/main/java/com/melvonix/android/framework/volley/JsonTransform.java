package com.melvonix.android.framework.volley;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to identify a set of key to key transformations prior to
 * parsing a new object from a {@link JSONObject}.
 * <p>
 * This class can transform JSON keys and flatten nested JSON objects.
 * </p>
 */
public class JsonTransform {
	private final Map<String, String> mTransformationsMap = new HashMap<>();
	private final List<String> mFlattenTargetKeys = new ArrayList<>();
	
	/**
	 * Add a transformation rule to map a source key to a target key.
	 *
	 * @param source The name of the key being transformed. Assuming there is
	 *               a {@link JSONObject} {"source" : "value"}; a transform,
	 *               for this instance of JsonTransform, with a source key
	 *               of "source" and a target key of "target" would transform
	 *               the representation of the {@link JSONObject}
	 *               to {"target" : "value"}.
	 * @param target The new name of the key after transformation.
	 * 
	 * @return The current JsonTransform instance to enable concatenating builder methods.
	 * 
	 */
	public JsonTransform transform(String source, String target) {
		// Each source key has one target; adding the same source again replaces the target.
		mTransformationsMap.put(source, target);
		return this;
	}

	/**
	 * Add a target key for flattening into the output object of a transformation.
	 *
	 * @param targetKey The key of the object to be flattened into the root of the output object.
	 *
	 * @return The current JsonTransform instance to enable concatenating builder methods.
	 *
	 */
	public JsonTransform flatten(@NonNull String targetKey) {
		mFlattenTargetKeys.add(targetKey);
		return this;
	}

	/**
	 * Run the specified transforms on a JSON object producing the result.
	 *
	 * @param jsonObject A JSONObject initially representing a JSON object.
	 * @return A {@link JSONObject} which applies transforms and rules to the
	 * JSONObject passed in.
	 */
	public JSONObject apply(@NonNull JSONObject jsonObject) {
		JSONObject newObject = new JSONObject();

		// Flatten out all of the objects which should be flattened.
		for(String flattenTargetKey : mFlattenTargetKeys) {
			JSONObject flattenedObject = jsonObject.optJSONObject(flattenTargetKey);
			if(flattenedObject != null) {
				for (Iterator<String> iterator = flattenedObject.keys(); iterator.hasNext(); ) {
					String flattenedObjectKey = iterator.next();
					try {
						// This writes into the caller's object, which apply therefore changes.
						// Nested keys replace top-level keys of the same name, and later flatten
						// targets replace earlier ones.
						jsonObject.putOpt(flattenedObjectKey, flattenedObject.opt(flattenedObjectKey));
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Iterate over the object keys and determine which should be transformed and which not.
		for(Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
			String key = iterator.next();
			// Skip any fields that should have their objects copied to the root of the output object.
			if(mFlattenTargetKeys.contains(key)) {
				// A flatten target is never copied, whether or not it held an object.
				continue;
			}
			// Add the new key value to the output object.
			String output = mTransformationsMap.containsKey(key) ? mTransformationsMap.get(key) : key;
			try {
				// Flattened keys are renamed too, since they are now top-level keys. For example,
				// {"id":1,"meta":{"name":"x"}} with flatten("meta") and transform("name","title")
				// gives {"id":1,"title":"x"}.
				newObject.putOpt(output, jsonObject.opt(key));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return newObject;
	}
}
