/*
 * Reads the bundled raw JSON country list into Country objects and offers lookups by calling code
 * and by name over it. Each lookup parses the whole resource again, as nothing is cached.
 */
package com.melvonix.android.framework.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvonix.android.framework.R;
import com.melvonix.android.framework.model.Country;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryUtils {

    public static List<Country> getCountries(Context context){
        List<Country> countries = new ArrayList<>();
        // The stream is closed in the finally block whether parsing succeeds or not.
        InputStream inputStream = context.getResources().openRawResource(R.raw.countries);
        try {
            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);
            String data = new String(b);
            JSONArray jsonArray = new JSONArray(data);
            for(int i = 0; i < jsonArray.length(); i++){
                Country country = new Country((JSONObject)jsonArray.opt(i));
                // Entries whose calling code is the literal "[]" are dropped; on an IO or JSON
                // error the countries collected so far are returned.
                if(!country.getCallingCode().equals("[]"))countries.add(country);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return countries;
    }

    public static Country getCountryByPhoneCode(@NonNull Context context, @NonNull String callingCode){
        List<Country> countries = getCountries(context);

        // Plus signs are stripped, so "+44" and "44" match the same entry; the comparison is exact
        // string equality and the first match wins, or null when none matches.
        if(callingCode.contains("+")) {
            callingCode = callingCode.replaceAll("\\+","");
        }

        for(Country country: countries){
            if(!TextUtils.isEmpty(country.getCallingCode())){
                if(country.getCallingCode().equals(callingCode))return country;
            }
        }

        return null;
    }

    public static List<Country> getCountriesByName(Context context, String name){
        List<Country> countries = getCountries(context);
        List<Country> result = new ArrayList<>();
        for(Country country: countries) {

            if(!TextUtils.isEmpty(country.getName())){
                // Case-insensitive substring match, so "land" matches every name containing it; an
                // empty query returns every country with a non-empty name.
                if(country.getName().toLowerCase().contains(name.toLowerCase())) result.add(country);
            }


        }
        return result;
    }
}
