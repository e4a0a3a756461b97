package com.melvonix.android.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvonix.android.framework.R;

/**
 * Binding for the aaf__fragment_network_video layout. It exposes the tint over the thumbnail and
 * the play button, and neither is ever null.
 */
@SuppressWarnings("unchecked")
public abstract class AafFragmentNetworkVideoBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton playButton;

  @NonNull
  public final View videoTint;

  /**
   * The views arrive already located. _localFieldCount is forwarded to ViewDataBinding.
   */
  protected AafFragmentNetworkVideoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton playButton, View videoTint) {
    super(_bindingComponent, _root, _localFieldCount);
    this.playButton = playButton;
    this.videoTint = videoTint;
  }

  @NonNull
  public static AafFragmentNetworkVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static AafFragmentNetworkVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<AafFragmentNetworkVideoBinding>inflateInternal(inflater, R.layout.aaf__fragment_network_video, root, attachToRoot, component);
  }

  @NonNull
  public static AafFragmentNetworkVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static AafFragmentNetworkVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<AafFragmentNetworkVideoBinding>inflateInternal(inflater, R.layout.aaf__fragment_network_video, null, false, component);
  }

  /**
   * The view must be the root of an inflated aaf__fragment_network_video layout.
   */
  public static AafFragmentNetworkVideoBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static AafFragmentNetworkVideoBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (AafFragmentNetworkVideoBinding)bind(component, view, R.layout.aaf__fragment_network_video);
  }
}
