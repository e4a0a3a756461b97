/*
 * Lets the user pick a country from a searchable list and returns it to the activity that started
 * the host. onViewCreated fills a CountryCodesAdapter with every country and registers this
 * fragment as its click listener. The options menu adds a SearchView whose text changes and
 * submissions replace the adapter's rows with name matches and update the placeholder. A row click
 * puts the chosen Country into a result intent and finishes the host activity.
 */
package com.melvonix.android.framework.ui.country;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.melvonix.android.framework.BaseFragment;
import com.melvonix.android.framework.R;
import com.melvonix.android.framework.databinding.AafFragmentCountryCodesBinding;
import com.melvonix.android.framework.model.Country;
import com.melvonix.android.framework.util.CountryUtils;

import java.util.ArrayList;
import java.util.List;

public class CountryCodesFragment extends BaseFragment
        implements CountryCodesAdapter.CountryViewHolder.OnCountryListener {

    private AafFragmentCountryCodesBinding mViewBinding;
    private CountryCodesAdapter mCountryCodesAdapter;
    private SearchView mSearchView;

    public static CountryCodesFragment newInstance() {
        return new CountryCodesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search field never appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.aaf__fragment_country_codes, container, false);
        mViewBinding = DataBindingUtil.bind(view);
        return mViewBinding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewBinding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mCountryCodesAdapter = new CountryCodesAdapter(CountryUtils.getCountries(getContext()));
        // The listener is set before the adapter is attached, so the holders it creates receive
        // this fragment rather than null.
        mCountryCodesAdapter.setOnCountryListener(this);
        mViewBinding.recyclerView.setAdapter(mCountryCodesAdapter);
        mViewBinding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.aaf__country_code_search_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Expanding the item opens the search field at once instead of showing only its icon.
        searchItem.expandActionView();

        mSearchView = (SearchView) searchItem.getActionView();
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Ties the field to the host activity's searchable configuration, which SearchView's
        // default submit handling uses; the listener's false return leaves that handling in place.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                List<Country> countries = CountryUtils.getCountriesByName(getContext(), query);

                mCountryCodesAdapter.updateDataSet(countries);
                shouldShowPlaceholder(mViewBinding.recyclerView, mViewBinding.placeholderContainer,
                        countries);

                // Clearing focus takes the cursor out of the field once the query is submitted,
                // and returning false lets SearchView also run its default submit action.
                mSearchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                List<Country> countries = new ArrayList<>();
                // An empty query, such as after the field is cleared, restores the full list. Any
                // other text is matched by name, and a query with no matches gives an empty list
                // for the placeholder check.
                if (TextUtils.isEmpty(query)) {
                    countries.addAll(CountryUtils.getCountries(getContext()));

                    mCountryCodesAdapter.updateDataSet(countries);
                } else {
                    countries.addAll(CountryUtils.getCountriesByName(getContext(), query));

                    mCountryCodesAdapter.updateDataSet(countries);
                }

                shouldShowPlaceholder(mViewBinding.recyclerView, mViewBinding.placeholderContainer,
                        countries);
                return false;
            }
        });
    }

    @Override
    public void onCountryClick(Country country) {
        Intent data = new Intent();
        // Setting the result and then finishing the host hands the Country, under
        // SELECTED_COUNTRY_CODE, back to whichever activity started it for a result.
        data.putExtra("SELECTED_COUNTRY_CODE", country);
        //set intent on Activity's onActivityResult
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
