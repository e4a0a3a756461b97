/*
 * Shows one MediaContent item as a pager page. The page holds an image from a local drawable or a
 * URL, or, when the URL ends in pdf, a tap target that opens it in PDFViewActivity, plus an
 * optional title and subtitle banner. The newInstance factories put every option into the
 * arguments bundle, onCreate reads them back into fields, and onViewCreated applies them to the
 * bound layout. The click listener is held in a plain field and read at tap time, so it can be set
 * at any point after construction.
 */
package com.melvonix.android.framework.ui.media;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import com.melvonix.android.framework.BaseFragment;
import com.melvonix.android.framework.R;
import com.melvonix.android.framework.databinding.AafFragmentNetworkImageBinding;
import com.melvonix.android.framework.model.MediaContent;
import com.melvonix.android.framework.volley.Images;

public class NetworkImageFragment extends BaseFragment {

    /**
     * Argument keys shared by the factories and onCreate. A key that the chosen factory never
     * wrote reads back as null for strings and 0 for ints.
     */
    private static final String ARG_MEDIA_CONTENT = "mediaContent";
    private static final String ARG_SCALE_TYPE = "scaleType";
    private static final String ARG_PADDING = "padding";

    private static final String ARG_TITLE = "title";
    private static final String ARG_SUBTITLE = "subtitle";
    private static final String ARG_BACKGROUND_COLOR_RES = "backgroundColorRes";

    private AafFragmentNetworkImageBinding mViewBinding;
    private MediaContent mMediaContent;
    private ImageView.ScaleType mScaleType;

    private OnMediaContentListener mOnMediaContentListener;

    private int mPadding;
    private int mBackgroundColorRes;
    private String mTitle;
    private String mSubtitle;

    /**
     * Builds a page with no banner: title and subtitle stay unset, so onViewCreated hides the
     * title container and never resolves a background colour.
     */
    public static NetworkImageFragment newInstance(@NonNull MediaContent mediaContent,
                                                   @Nullable ImageView.ScaleType scaleType, int padding) {
        NetworkImageFragment fragment = new NetworkImageFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MEDIA_CONTENT, mediaContent);
        args.putSerializable(ARG_SCALE_TYPE, scaleType);
        args.putInt(ARG_PADDING, padding);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Same as the shorter factory, plus banner text and its background colour resource. The colour
     * must be a valid resource whenever the title or subtitle is non-empty, because only then is
     * it resolved.
     */
    public static NetworkImageFragment newInstance(@NonNull MediaContent mediaContent,
                                                   @Nullable ImageView.ScaleType scaleType,
                                                   int padding,
                                                   @NonNull String title,
                                                   @NonNull String subtitle,
                                                   @ColorRes int backgroundColorRes) {
        NetworkImageFragment fragment = new NetworkImageFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MEDIA_CONTENT, mediaContent);
        args.putSerializable(ARG_SCALE_TYPE, scaleType);
        args.putInt(ARG_PADDING, padding);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, subtitle);
        args.putInt(ARG_BACKGROUND_COLOR_RES, backgroundColorRes);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field keeps its default: no media, a null scale type, zero
        // padding and no banner.
        if (getArguments() != null) {
            mMediaContent = getArguments().getParcelable(ARG_MEDIA_CONTENT);
            ImageView.ScaleType scaleType = (ImageView.ScaleType) getArguments().getSerializable(ARG_SCALE_TYPE);
            // A null scale type, which both factories accept, falls back to CENTER_CROP.
            if (scaleType != null) {
                mScaleType = scaleType;
            } else {
                mScaleType = ImageView.ScaleType.CENTER_CROP;
            }

            mPadding = getArguments().getInt(ARG_PADDING);
            mTitle = getArguments().getString(ARG_TITLE);
            mSubtitle = getArguments().getString(ARG_SUBTITLE);
            mBackgroundColorRes = getArguments().getInt(ARG_BACKGROUND_COLOR_RES);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mViewBinding = DataBindingUtil.inflate(inflater, R.layout.aaf__fragment_network_image, container, false);
        return mViewBinding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mMediaContent != null) {
            mViewBinding.imageView.setScaleType(mScaleType);
            // The local drawable is set first; when a URL is also present, it is then loaded into
            // the same image view.
            if (mMediaContent.getDrawableImageToDisplay() != null) {
                mViewBinding.imageView.setLocalDrawable(mMediaContent.getDrawableImageToDisplay());
            }

            if (!TextUtils.isEmpty(mMediaContent.getUrl())) {

                final String url = mMediaContent.getUrl();
                try {
                    // Only the last three characters are compared, so both "file.pdf" and
                    // "file.PDF" count as documents. A URL shorter than three characters makes
                    // substring throw, and the catch below then treats it as an image.
                    String extension = url.substring(url.length() - 3);
                    if (extension.equalsIgnoreCase("pdf")) {
                        // For a document the image is not loaded from the URL. An overlay takes
                        // taps and opens the viewer with the URL, a fixed title and the PDF MIME
                        // type.
                        mViewBinding.viewClick.setVisibility(View.VISIBLE);
                        mViewBinding.viewClick.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getContext(), PDFViewActivity.class);
                                intent.putExtra("URL", url);
                                intent.putExtra("TITLE", "News");
                                intent.putExtra("MIME_TYPE", "application/pdf");
                                startActivity(intent);
                            }
                        });
                    } else {
                        mViewBinding.viewClick.setVisibility(View.GONE);
                        mViewBinding.imageView.setImageUrl(mMediaContent.getUrl(), Images.getImageLoader(getContext()));
                    }
                }
                catch (Exception e){
                    mViewBinding.viewClick.setVisibility(View.GONE);
                    mViewBinding.imageView.setImageUrl(mMediaContent.getUrl(), Images.getImageLoader(getContext()));
                }
            }
        }

        float scale = getResources().getDisplayMetrics().density;
        // Converts the dp argument to pixels, rounding to the nearest pixel: 5 dp at density 1.5
        // gives 7.5 + 0.5 = 8 px.
        int paddingInPx = (int) (mPadding * scale + 0.5f);

        mViewBinding.imageView.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);

        // The banner shows when either text is present, and each text view is hidden if its own
        // text is empty. For example, a title with no subtitle shows only the capitalised title on
        // the given background.
        if (TextUtils.isEmpty(mTitle) && TextUtils.isEmpty(mSubtitle)) {
            mViewBinding.titleContainer.setVisibility(View.GONE);
        } else {
            mViewBinding.titleContainer.setVisibility(View.VISIBLE);
            mViewBinding.titleContainer.setBackgroundColor(ContextCompat.getColor(getContext(), mBackgroundColorRes));
            mViewBinding.titleTextView.setAllCaps(true);
            mViewBinding.titleTextView.setText(mTitle);
            mViewBinding.subtitleTextView.setText(mSubtitle);
            mViewBinding.titleTextView.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
            mViewBinding.subtitleTextView.setVisibility(TextUtils.isEmpty(mSubtitle) ? View.GONE : View.VISIBLE);
        }

        mViewBinding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until a listener is set, or when no media content was passed.
                if (mOnMediaContentListener != null && mMediaContent != null) {
                    mOnMediaContentListener.onMediaContentClick(mMediaContent);
                }
            }
        });
    }

    public void setOnMediaContentListener(OnMediaContentListener onMediaContentListener) {
        mOnMediaContentListener = onMediaContentListener;
    }

    public interface OnMediaContentListener {

        void onMediaContentClick(MediaContent mediaContent);
    }
}
