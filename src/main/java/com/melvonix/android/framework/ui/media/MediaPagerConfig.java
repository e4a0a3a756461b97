/*
 * Holds display settings for a media pager as a fluent builder. Each set method stores one option
 * and returns the same instance, so calls can be chained, and the getters read the values back.
 * Defaults are CENTER_CROP scaling, auto-scroll off with a 3500 ms interval, the first item
 * selected, the indicator at the top and no listeners.
 */
package com.melvonix.android.framework.ui.media;

import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class MediaPagerConfig {

    /**
     * Both lists start empty, but setBannerDetails may replace them with null, so readers must
     * handle both cases.
     */
    @Nullable
    private List<String> mTitles = new ArrayList<>();
    @Nullable
    private List<String> mSubtitles = new ArrayList<>();

    private ImageView.ScaleType mScaleType = ImageView.ScaleType.CENTER_CROP;

    private boolean mIsAutoScroll = false;
    private boolean mIsPhotoGallery = false;

    /**
     * Index of the item shown first; nothing here checks its range, so keeping it within the item
     * count is up to the caller.
     */
    private int mSelectedIndex = 0;
    private int mAutoScrollIntervalInMillis = 3500;

    /**
     * Both colour resources stay 0 until their setters are called, and 0 is not a valid resource
     * id.
     */
    @ColorRes
    private int mBackgroundColorRes;
    @ColorRes
    private int mIndicatorColorRes;

    private PagerIndicatorPosition mIndicatorPosition = PagerIndicatorPosition.TOP;

    private NetworkImageFragment.OnMediaContentListener mMediaContentListener;
    private NetworkVideoFragment.OnVideoListener mOnVideoListener;

    public enum PagerIndicatorPosition {TOP, BOTTOM}

    public MediaPagerConfig setSelectedIndex(int selectedIndex) {
        mSelectedIndex = selectedIndex;

        return this;
    }

    public MediaPagerConfig setScaleType(ImageView.ScaleType scaleType) {
        mScaleType = scaleType;

        return this;
    }

    public MediaPagerConfig setAutoScroll(boolean isAutoScroll) {
        mIsAutoScroll = isAutoScroll;
        return this;
    }

    public MediaPagerConfig setPhotoGalleryStyle(boolean isPhotoGallery) {
        mIsPhotoGallery = isPhotoGallery;
        return this;
    }

    /**
     * Titles, subtitles and the banner background are set together. The lists are stored as given,
     * not copied, so later changes by the caller show through.
     */
    public MediaPagerConfig setBannerDetails(@Nullable List<String> titles,
                                             @Nullable List<String> subtitles,
                                             @ColorRes int backgroundColorRes) {
        mTitles = titles;
        mSubtitles = subtitles;
        mBackgroundColorRes = backgroundColorRes;
        return this;
    }

    public MediaPagerConfig setPagerIndicatorPosition(@NonNull PagerIndicatorPosition indicatorPosition) {
        mIndicatorPosition = indicatorPosition;
        return this;
    }

    public MediaPagerConfig setPagerIndicatorColor(@ColorRes int indicatorColorRes) {
        mIndicatorColorRes = indicatorColorRes;
        return this;
    }

    /**
     * Either listener may be null. Calling this again replaces both, so passing null for one
     * clears it.
     */
    public MediaPagerConfig setListeners(@Nullable NetworkVideoFragment.OnVideoListener onVideoListener,
                                         @Nullable NetworkImageFragment.OnMediaContentListener mediaContentListener) {
        mOnVideoListener = onVideoListener;
        mMediaContentListener = mediaContentListener;
        return this;
    }

    public MediaPagerConfig setAutoScrollInterval(int autoScrollIntervalInMillis) {
        mAutoScrollIntervalInMillis = autoScrollIntervalInMillis;

        return this;
    }

    public int getAutoScrollIntervalInMillis() {
        return mAutoScrollIntervalInMillis;
    }

    /**
     * Sets the same interval as setAutoScrollInterval but returns nothing, so it cannot be
     * chained.
     */
    public void setAutoScrollIntervalInMillis(int autoScrollIntervalInMillis) {
        mAutoScrollIntervalInMillis = autoScrollIntervalInMillis;
    }

    @Nullable
    public List<String> getTitles() {
        return mTitles;
    }

    @Nullable
    public List<String> getSubtitles() {
        return mSubtitles;
    }

    public ImageView.ScaleType getScaleType() {
        return mScaleType;
    }

    public boolean isAutoScroll() {
        return mIsAutoScroll;
    }

    public boolean isPhotoGallery() {
        return mIsPhotoGallery;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    @ColorRes
    public int getBackgroundColorRes() {
        return mBackgroundColorRes;
    }

    @ColorRes
    public int getIndicatorColorRes() {
        return mIndicatorColorRes;
    }

    public PagerIndicatorPosition getIndicatorPosition() {
        return mIndicatorPosition;
    }

    public NetworkVideoFragment.OnVideoListener getOnVideoListener() {
        return mOnVideoListener;
    }

    public NetworkImageFragment.OnMediaContentListener getMediaContentListener() {
        return mMediaContentListener;
    }
}
