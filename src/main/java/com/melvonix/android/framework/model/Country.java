/*
 * Builds country records from either of two JSON shapes, writes them back in one flat shape,
 * passes them between components through a Parcel, and sorts and matches them by name. The JSON
 * constructor accepts a nested name object and an array of calling codes as well as plain strings,
 * and it lowercases the region code. toJson writes plain string fields under the keys name,
 * callingCode and region_code, so the same constructor can read its output back. The Parcel
 * constructor reads the three strings in the order writeToParcel writes them.
 */
package com.melvonix.android.framework.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvonix.android.framework.volley.JsonRecord;
import com.melvonix.android.framework.volley.JsonRepresentation;

import org.json.JSONException;
import org.json.JSONObject;

public class Country extends JsonRecord implements Parcelable, JsonRepresentation, Comparable<Country> {
    private static final String TAG = "Country";

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    private String mName;
    private String mCallingCode;
    private String mRegionCode;

    public Country(JSONObject jsonObject) {
        // A nested name object supplies its common field; otherwise name is read as a plain
        // string.
        JSONObject nameObject = jsonObject.optJSONObject("name");
        if (nameObject != null) {
            mName = nameObject.optString("common");
        } else {
            mName = jsonObject.optString("name");
        }

        // A non-empty callingCode array gives its first element, e.g. ["33","34"] gives "33"; an
        // empty array or a plain value falls back to optString.
        if (jsonObject.optJSONArray("callingCode") != null && jsonObject.optJSONArray("callingCode").length() > 0) {
            mCallingCode = jsonObject.optJSONArray("callingCode").optString(0);
        } else {
            mCallingCode = jsonObject.optString("callingCode");
        }

        // isNull is true for a missing key or a JSON null, and only then is cca2 used; e.g.
        // {"cca2":"FR"} gives "fr".
        if (jsonObject.isNull("region_code")) {
            mRegionCode = jsonObject.optString("cca2").toLowerCase();
        } else {
            mRegionCode = jsonObject.optString("region_code").toLowerCase();
        }
    }

    /**
     * Constructor for Parcelable. Do not make this constructor public.
     * @param in            Parcel
     */
    protected Country(Parcel in) {
        // Reads must follow the order of writeToParcel: name, then calling code, then region code.
        mName = in.readString();
        mCallingCode = in.readString();
        mRegionCode = in.readString();
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getCallingCode() {
        return mCallingCode;
    }

    public void setCallingCode(String mCallingCode) {
        this.mCallingCode = mCallingCode;
    }

    public String getRegionCode() {
        return mRegionCode;
    }

    public void setRegionCode(String mRegionCode) {
        this.mRegionCode = mRegionCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mCallingCode);
        dest.writeString(mRegionCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void updateWithJson(@NonNull JSONObject jsonObject) {
    }

    @Nullable
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("name", mName);
            jsonObject.putOpt("callingCode", mCallingCode);
            jsonObject.putOpt("region_code", mRegionCode.toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public int compareTo(@NonNull Country country) {
        // Orders by name with case counted, unlike equals, which ignores case.
        return this.getName().compareTo(country.getName());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Country other = (Country) obj;
        // Only the name decides equality, ignoring case and both codes.
        if (!mName.equalsIgnoreCase(other.mName)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Constant hash stays consistent with the case-insensitive equals
        return 0;
    }
}
