/*
 * Typed data-binding handle for the aaf__activity_country_codes layout, exposing its FrameLayout
 * container and its Toolbar. Each overload without a component argument substitutes
 * DataBindingUtil.getDefaultComponent() and calls its deprecated counterpart. That counterpart
 * passes the layout id to ViewDataBinding to inflate or bind, and returns the concrete binding
 * typed as this abstract class.
 */
package com.melvonix.android.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvonix.android.framework.R;

@SuppressWarnings("unchecked")
public abstract class AafActivityCountryCodesBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final Toolbar toolbar;

  /**
   * _localFieldCount goes to ViewDataBinding unchanged; the two views are stored in final fields
   * and never change afterward.
   */
  protected AafActivityCountryCodesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout container, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.toolbar = toolbar;
  }

  @NonNull
  public static AafActivityCountryCodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When attachToRoot is true, the inflater adds the new hierarchy to root; when it is false,
    // root only supplies layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static AafActivityCountryCodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<AafActivityCountryCodesBinding>inflateInternal(inflater, R.layout.aaf__activity_country_codes, root, attachToRoot, component);
  }

  @NonNull
  public static AafActivityCountryCodesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static AafActivityCountryCodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the inflated view is detached and the caller must add it to a
    // hierarchy.
    return ViewDataBinding.<AafActivityCountryCodesBinding>inflateInternal(inflater, R.layout.aaf__activity_country_codes, null, false, component);
  }

  public static AafActivityCountryCodesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static AafActivityCountryCodesBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Binds an already-inflated view; the cast relies on that view having come from this layout.
    return (AafActivityCountryCodesBinding)bind(component, view, R.layout.aaf__activity_country_codes);
  }
}
