/*
 * Shows a list of MediaContent items as swipeable pages, with a page indicator and optional timed
 * auto-scroll. newInstance stores the items in the fragment arguments, and onCreate copies them
 * into mMediaContents. onViewCreated then hands them, with the MediaPagerConfig, to
 * ImagesPagerAdapter, which builds a NetworkImageFragment or NetworkVideoFragment for each
 * position. setMediaPagerConfig has to run before the view is created, because onViewCreated reads
 * the config, scroll flag, start index and indicator position it stores. mCurrentPagerIndex is
 * shared by the page-change listener, the auto-scroll runnable and onResume, so swipes, timed
 * moves and returns to the screen all continue from the same page.
 */
package com.melvonix.android.framework.ui.media;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvonix.android.framework.BaseFragment;
import com.melvonix.android.framework.R;
import com.melvonix.android.framework.databinding.AafFragmentNetworkPhotoPagerBinding;
import com.melvonix.android.framework.model.MediaContent;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class NetworkMediaPagerFragment extends BaseFragment {

    private static final String ARG_MEDIA_CONTENTS = "mediaContents";

    /**
     * Filled once in onCreate from the arguments; whether it is empty in onViewCreated decides if
     * the pager and indicator are shown at all.
     */
    private final List<MediaContent> mMediaContents = new ArrayList<>();

    private AafFragmentNetworkPhotoPagerBinding mViewBinding;
    private ImagesPagerAdapter mImagesPagerAdapter;

    private MediaPagerConfig mMediaPagerConfig;

    /**
     * Bound to the looper of the thread that constructs the fragment, so the runnable it posts
     * runs on that thread and can move the ViewPager.
     */
    private Handler mHandler = new Handler();
    /**
     * Set by initializeAutoScroll and cleared by cleanUpAutoScroll; the runnable reposts itself,
     * so it must be removed from the handler to stop the loop.
     */
    private Runnable mRunnable;
    private boolean mIsAutoScroll = false;
    /**
     * Page the pager is on or will move to next; written by setMediaPagerConfig, the page-change
     * listener and the auto-scroll runnable.
     */
    public int mCurrentPagerIndex = 0;
    private int mIndexToBegin = 0;

    private MediaPagerConfig.PagerIndicatorPosition mPagerIndicatorPosition;


    /**
     * Creates a new instance of the {@link NetworkMediaPagerFragment}
     *
     * @param mediaContents The list of photos to display
     * @param <T>           A {@link MediaContent} subclass
     * @return A new instance of {@link NetworkMediaPagerFragment}
     */
    public static <T extends MediaContent> NetworkMediaPagerFragment newInstance(@NonNull ArrayList<T> mediaContents) {
        NetworkMediaPagerFragment fragment = new NetworkMediaPagerFragment();
        Bundle args = new Bundle();
        // The list travels as parcelables in the arguments, so onCreate can rebuild it whenever
        // the fragment is created from them.
        args.putParcelableArrayList(ARG_MEDIA_CONTENTS, mediaContents);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Sets the configuration options of the pager; must be called before the view is created
     *
     * @param mediaPagerConfig The {@link MediaPagerConfig} to set
     */
    public void setMediaPagerConfig(@NonNull MediaPagerConfig mediaPagerConfig) {
        mMediaPagerConfig = mediaPagerConfig;

        mIsAutoScroll = mediaPagerConfig.isAutoScroll();
        mIndexToBegin = mediaPagerConfig.getSelectedIndex();
        // The start index also seeds the current index, so both onResume and auto-scroll begin
        // from the selected page rather than page 0.
        mCurrentPagerIndex = mIndexToBegin;
        mPagerIndicatorPosition = mediaPagerConfig.getIndicatorPosition();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            List<MediaContent> mediaContents = getArguments().getParcelableArrayList(ARG_MEDIA_CONTENTS);
            if (mediaContents != null) {
                mMediaContents.addAll(mediaContents);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mViewBinding = DataBindingUtil.inflate(inflater, R.layout.aaf__fragment_network_photo_pager, container, false);
        return mViewBinding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The child fragment manager ties the lifetime of the page fragments to this fragment.
        mImagesPagerAdapter = new ImagesPagerAdapter(getChildFragmentManager());


        // Only set up the pager when there is content to show
        if (!mMediaContents.isEmpty()) {
            mImagesPagerAdapter.setContents(mMediaContents);
            mImagesPagerAdapter.setPagerConfiguration(mMediaPagerConfig);

            mViewBinding.photosViewPager.setAdapter(mImagesPagerAdapter);
            mViewBinding.photosViewPager.setCurrentItem(mIndexToBegin, true);
            mViewBinding.pageIndicator.setViewPager(mViewBinding.photosViewPager);

            if (mIsAutoScroll) {
                // The first move is posted at once; later moves follow at the configured interval.
                initializeAutoScroll(mMediaPagerConfig.getAutoScrollIntervalInMillis());
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            switch (mPagerIndicatorPosition) {
                case TOP:
                    params.gravity = Gravity.TOP;
                    // Margins are in pixels and keep the indicator 24 px from the edge it is
                    // pinned to; any other position keeps params with no gravity or margins.
                    params.setMargins(0, 24, 0, 0);
                    break;
                case BOTTOM:
                    params.gravity = Gravity.BOTTOM;
                    params.setMargins(0, 0, 0, 24);
                    break;
                default:
                    // Do nothing
            }
            mViewBinding.pageIndicator.setLayoutParams(params);

            mViewBinding.photosViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Not being used
                }

                @Override
                public void onPageSelected(int pagerIndex) {
                    // Keeps the shared index in step with swipes, so auto-scroll and onResume
                    // carry on from the page the user chose.
                    mCurrentPagerIndex = pagerIndex;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Not being used
                }
            });
        } else {
            // So we don't show an empty carousel
            mViewBinding.photosViewPager.setVisibility(View.GONE);
            mViewBinding.pageIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns to the last selected page, which also applies a start index that was set before
        // the view existed.
        mViewBinding.photosViewPager.setCurrentItem(mCurrentPagerIndex, true);
    }

    @Override
    public void onDestroyView() {
        // Stopped before the view is torn down, so the runnable cannot reach the binding of a
        // destroyed view.
        cleanUpAutoScroll();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanUpAutoScroll();
    }

    /**
     * Allows updating the contents without re-creating the fragment
     *
     * @param contents The list of photos to display
     * @param <T>      A {@link MediaContent} subclass
     */
    public <T extends MediaContent> void updateContents(@NonNull List<T> contents) {
        // Works only after onViewCreated has created the adapter; the fragment's own
        // mMediaContents is left unchanged.
        mImagesPagerAdapter.setContents(contents);
    }

    private void initializeAutoScroll(final int scrollIntervalinMillis) {

        mRunnable = new Runnable() {

            @Override
            public void run() {

                /* If there are no pages, stop scrolling */
                if (mImagesPagerAdapter.getCount() <= 0) {
                    return;
                }

				/* If all slides are seen, start from beginning */
                mViewBinding.photosViewPager.setCurrentItem(mCurrentPagerIndex % mImagesPagerAdapter.getCount());

				/* Go to next page */
                if (mCurrentPagerIndex < mImagesPagerAdapter.getCount()) {
                    mCurrentPagerIndex++;
                } else {
                    mCurrentPagerIndex = 0;
                }

                // Reposting at the end makes the runnable repeat every interval until
                // cleanUpAutoScroll removes it.
                mHandler.postDelayed(mRunnable, scrollIntervalinMillis);
            }
        };

        mHandler.post(mRunnable);

    }

    private void cleanUpAutoScroll() {
        mHandler.removeCallbacks(mRunnable);
        mRunnable = null;
    }

    public static class ImagesPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds copies of the caller's items, replaced as a whole by each setContents call.
         */
        private List<MediaContent> mContents = new ArrayList<>();
        private List<String> mTitles = new ArrayList<>();
        private List<String> mSubtitles = new ArrayList<>();
        private ImageView.ScaleType mScaleType;
        private int mImagePadding = 0;
        private int mBackgroundColorRes;
        private NetworkImageFragment.OnMediaContentListener mMediaContentListener;
        private NetworkVideoFragment.OnVideoListener mVideoListener;


        public ImagesPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public <T extends MediaContent> void setContents(@NonNull List<T> contents) {
            mContents.clear();
            mContents.addAll(contents);

            notifyDataSetChanged();
        }

        public void setPagerConfiguration(@NonNull MediaPagerConfig pagerConfig) {
            mTitles = pagerConfig.getTitles();
            mSubtitles = pagerConfig.getSubtitles();
            mScaleType = pagerConfig.getScaleType();
            // Gallery mode puts 16 of padding around each image; otherwise images get no padding.
            mImagePadding = pagerConfig.isPhotoGallery() ? 16 : 0;
            mBackgroundColorRes = pagerConfig.getBackgroundColorRes();
            mMediaContentListener = pagerConfig.getMediaContentListener();
            mVideoListener = pagerConfig.getOnVideoListener();
        }

        @Override
        public int getCount() {
            return mContents.size();
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            switch (mContents.get(position).getType()) {
                case IMAGE:
                    // Titles and subtitles are read at the same position as the content, so a
                    // non-empty list needs at least as many entries as there are items; an empty
                    // list yields an empty string.
                    if (mTitles.size() > 0 || mSubtitles.size() > 0) {
                        String title = mTitles.size() > 0 ? mTitles.get(position) : "";
                        String subtitle = mSubtitles.size() > 0 ? mSubtitles.get(position) : "";
                        fragment = NetworkImageFragment.newInstance(mContents.get(position), mScaleType, mImagePadding,
                                title, subtitle, mBackgroundColorRes);
                    } else {
                        fragment = NetworkImageFragment.newInstance(mContents.get(position), mScaleType, mImagePadding);
                    }

                    ((NetworkImageFragment) fragment).setOnMediaContentListener(mMediaContentListener);

                    break;
                case VIDEO:
                    // Video pages receive only the URL and thumbnail of the item, not the scale
                    // type, padding, titles or background used for images.
                    fragment = NetworkVideoFragment.Companion.newInstance(
                            mContents.get(position).getUrl(),
                            mContents.get(position).getThumbnail(),
                            false, false);

                    ((NetworkVideoFragment) fragment).setListener(mVideoListener);

                    break;
            }

            return fragment;
        }
    }
}
