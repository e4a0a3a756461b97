/*
 * Typed data-binding handle for the aaf__cell_search_placeholder layout, exposing its placeholder
 * ImageView and TextView so callers can set them directly. The convenience overloads insert the
 * default DataBindingComponent and defer to the deprecated overloads that take a component. Those
 * overloads resolve the layout id through ViewDataBinding.inflateInternal or bind.
 */
package com.melvonix.android.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvonix.android.framework.R;

@SuppressWarnings("unchecked")
public abstract class AafCellSearchPlaceholderBinding extends ViewDataBinding {
  @NonNull
  public final ImageView placeHolderImageView;

  @NonNull
  public final TextView placeHolderTextView;

  /**
   * Stores the image and text views exactly as the concrete subclass supplies them; the base
   * ViewDataBinding keeps the root and the field count.
   */
  protected AafCellSearchPlaceholderBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView placeHolderImageView, TextView placeHolderTextView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.placeHolderImageView = placeHolderImageView;
    this.placeHolderTextView = placeHolderTextView;
  }

  @NonNull
  public static AafCellSearchPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Same as the four-argument version with the default component; attachToRoot true makes the
    // inflater add the new view to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static AafCellSearchPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<AafCellSearchPlaceholderBinding>inflateInternal(inflater, R.layout.aaf__cell_search_placeholder, root, attachToRoot, component);
  }

  @NonNull
  public static AafCellSearchPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static AafCellSearchPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent, no layout parameters are generated for the root element, and the caller
    // must attach the view.
    return ViewDataBinding.<AafCellSearchPlaceholderBinding>inflateInternal(inflater, R.layout.aaf__cell_search_placeholder, null, false, component);
  }

  public static AafCellSearchPlaceholderBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static AafCellSearchPlaceholderBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Looks up or creates the binding for a view already inflated from this layout; a view from
    // another layout would fail the cast.
    return (AafCellSearchPlaceholderBinding)bind(component, view, R.layout.aaf__cell_search_placeholder);
  }
}
