/*
 * Hosts a WebViewFragment under a toolbar with an up button, driven by two string extras on the
 * launching intent: ARGS_WEB_URL picks the page to load and ARGS_TITLE sets the toolbar title.
 * Pressing up finishes the activity instead of navigating back inside the web page.
 */
package com.melvonix.android.framework.ui.web;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.melvonix.android.framework.R;
import com.melvonix.android.framework.databinding.ActivityWebViewBinding;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Intent extra key for the address; when it is absent no fragment is added and the container
     * stays empty.
     */
    public static final String ARGS_WEB_URL = "ARGS_WEB_URL";
    public static final String ARGS_TITLE = "ARGS_TITLE";
    private ActivityWebViewBinding mViewBinding;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding has to exist before the toolbar and the container id below are read from it.
        mViewBinding = DataBindingUtil.setContentView(this, R.layout.activity_web_view);

        // Add toolbar and navigation
        setSupportActionBar(mViewBinding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Point out web view if exists
        if (getIntent().getExtras() != null) {
            String weburl = getIntent().getStringExtra(ARGS_WEB_URL);
            if (weburl != null) {
                // Load fragment
                getSupportFragmentManager().beginTransaction()
                        .add(mViewBinding.container.getId(), WebViewFragment.newInstance(weburl), WebViewFragment.class.getSimpleName())
                        .commit();
            }

            // The title extra is read independently of the URL, so either one may be given alone.
            String title = getIntent().getStringExtra(ARGS_TITLE);
            if (title != null) getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish(); // Go back to previous activity
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
