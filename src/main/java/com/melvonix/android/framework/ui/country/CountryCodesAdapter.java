/*
 * Shows a list of countries as rows of name and "+calling code", kept sorted by Country's natural
 * order both when built and on every updateDataSet call. The adapter creates CountryViewHolder
 * rows and hands each the listener set at that moment. Each row reports a click with the country
 * it was last bound to. setOnCountryListener must be called before rows are created, because a
 * holder keeps the listener it was built with.
 */
package com.melvonix.android.framework.ui.country;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.melvonix.android.framework.R;
import com.melvonix.android.framework.databinding.AafCellCountryCodeBinding;
import com.melvonix.android.framework.model.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CountryCodesAdapter extends RecyclerView.Adapter<CountryCodesAdapter.CountryViewHolder> {

    private List<Country> mCountries = new ArrayList<>();
    private CountryViewHolder.OnCountryListener mOnCountryListener;

    /**
     * Keeps the given list itself rather than a copy and sorts it in place, so the caller's list
     * is reordered too; Country must be comparable for the sort to work.
     */
    public CountryCodesAdapter(List<Country> countries) {
        mCountries = countries;
        Collections.sort(mCountries);
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.aaf__cell_country_code, viewGroup, false);
        return new CountryViewHolder(v, mOnCountryListener);
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        holder.setCountry(mCountries.get(position));
    }

    @Override
    public int getItemCount() {
        return mCountries.size();
    }

    public void setOnCountryListener(CountryViewHolder.OnCountryListener countryListener) {
        mOnCountryListener = countryListener;
    }

    /**
     * The argument must be a different list from the one the adapter holds, since clearing the
     * held list first would otherwise leave nothing to add.
     */
    public void updateDataSet(List<Country> countries) {
        // The list becomes exactly the given countries, so a search drops the ones it did not match.
        mCountries.clear();
        mCountries.addAll(countries);
        Collections.sort(mCountries);
        notifyDataSetChanged();
    }

    static class CountryViewHolder extends RecyclerView.ViewHolder {

        private AafCellCountryCodeBinding mViewBinding;
        private Country mCountry;

        public CountryViewHolder(View itemView, final OnCountryListener countryListener) {
            super(itemView);
            mViewBinding = DataBindingUtil.bind(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mCountry is read at click time, so after a row is recycled the click reports
                    // the country most recently bound to it; with a null listener the click does
                    // nothing.
                    if (countryListener != null) {
                        countryListener.onCountryClick(mCountry);
                    }
                }
            });
        }

        public void setCountry(Country country) {
            mCountry = country;
            mViewBinding.nameTextView.setText(country.getName());
            // A calling code of 44, for example, is shown as +44.
            mViewBinding.codeTextView.setText(String.format("+%s", country.getCallingCode()));
        }

        public interface OnCountryListener {

            void onCountryClick(Country country);
        }
    }
}
