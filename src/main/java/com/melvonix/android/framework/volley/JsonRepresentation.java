package com.melvonix.android.framework.volley;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * A generic interface for classes which can be generated from JSON and will generate
 * JSON on request.
 */
public interface JsonRepresentation {
	
	/**
	 * Override for generating a JSONObject to represent the object.
	 *
	 * @return A JSONObject representing the state of the object.
	 */
	@Nullable JSONObject toJson();
	
	/**
	 * Update the state of the object from a JSONObject.
	 *
	 * @param json A JSONObject with which state should be updated.
	 */
	void updateWithJson(@NonNull JSONObject json);
}
