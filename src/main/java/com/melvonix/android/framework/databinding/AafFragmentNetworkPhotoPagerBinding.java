package com.melvonix.android.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.melvonix.android.framework.R;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Binding for the aaf__fragment_network_photo_pager layout. It exposes the pager and its page
 * indicator, and neither is ever null.
 */
@SuppressWarnings("unchecked")
public abstract class AafFragmentNetworkPhotoPagerBinding extends ViewDataBinding {
  @NonNull
  public final CirclePageIndicator pageIndicator;

  @NonNull
  public final ViewPager photosViewPager;

  /**
   * The views arrive already located. _localFieldCount is forwarded to ViewDataBinding.
   */
  protected AafFragmentNetworkPhotoPagerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CirclePageIndicator pageIndicator, ViewPager photosViewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.pageIndicator = pageIndicator;
    this.photosViewPager = photosViewPager;
  }

  @NonNull
  public static AafFragmentNetworkPhotoPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static AafFragmentNetworkPhotoPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<AafFragmentNetworkPhotoPagerBinding>inflateInternal(inflater, R.layout.aaf__fragment_network_photo_pager, root, attachToRoot, component);
  }

  @NonNull
  public static AafFragmentNetworkPhotoPagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static AafFragmentNetworkPhotoPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<AafFragmentNetworkPhotoPagerBinding>inflateInternal(inflater, R.layout.aaf__fragment_network_photo_pager, null, false, component);
  }

  /**
   * The view must be the root of an inflated aaf__fragment_network_photo_pager layout.
   */
  public static AafFragmentNetworkPhotoPagerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static AafFragmentNetworkPhotoPagerBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (AafFragmentNetworkPhotoPagerBinding)bind(component, view, R.layout.aaf__fragment_network_photo_pager);
  }
}
