package com.melvonix.android.framework.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.android.volley.toolbox.NetworkImageView;

/**
 * An extension of {@link NetworkImageView}, deferring image display until the
 * layout pass and additionally supporting the display of bitmaps, drawable
 * resources and drawables.
 * <p>
 * The method {@link #setImageUrlWithDefault(String, Context, int)} sets the
 * default resource before calling the Volley setImageUrl method and returns
 * BaseNetworkImageView to its initialized state to display images from its
 * network source.
 * </p><p>
 * Additional methods are provided for setting the image source to a memory
 * bitmap, drawable resource or drawable. Setting any of these image sources
 * has the effect of overriding whatever source was previously in use until
 * {@link #setImageUrlWithDefault(String, Context, int)} is called.
 * These methods are named {@link #setLocalImageBitmap(Bitmap)},
 * {@link #setLocalImageResource(int)} and {@link #setLocalDrawable(Drawable)}.
 * </p>
 */
public class BaseNetworkImageView extends NetworkImageView {
	
	/** Flags selecting which local source, if any, is shown after layout. */
	private boolean mShowBitmap;
	private boolean mShowDrawableResource;
	private boolean mShowDrawable;
	
	/** Local memory bitmaps, drawable resource and drawables which may be set as a source. */
	private Bitmap mLocalBitmap;
	/**
	 * Zero until setLocalImageResource is called. It is only read while mShowDrawableResource is
	 * true.
	 */
	@DrawableRes private int mDrawableId;
	private Drawable mLocalDrawable;
	
	public BaseNetworkImageView(Context context) {
		super(context);
	}
	
	public BaseNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BaseNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Sets the URL of the image that should be loaded into this view.
	 * <p>
	 * This re-initializes flags which govern how the image should display during the layout
	 * pass and sets the default image resource before loading the URL.
	 * </p>
	 * @param url The URL that should be loaded into this ImageView.
	 * @param context The context in which the network image view will exist.
	 * @param defaultDrawable A drawable resource which will be shown before the image loads
	 *                        or when the image load fails.
	 */
	public void setImageUrlWithDefault(@NonNull String url, @NonNull Context context, @DrawableRes int defaultDrawable) {
		// Clearing all three flags hands display back to the network load. The stored local bitmap
		// and drawable stay referenced until they are replaced.
		mShowBitmap = false;
		mShowDrawableResource = false;
		mShowDrawable = false;
		// The default must be set before setImageUrl, which may start the load and show the
		// default image straight away.
		super.setDefaultImageResId(defaultDrawable);
		super.setImageUrl(url, Images.getImageLoader(context));
	}
	
	/**
	 * Performs the layout pass, then applies any local image source selected by the "show" flags.
	 *
	 * @param changed This value is used internally for the layout pass.
	 * @param left If direct positioning is in use, this value sets the left coord of the view.
	 * @param top If direct positioning is in use, this value sets the top coord of the view.
	 * @param right If direct positioning is in use, this value sets the right coord of the view.
	 * @param bottom If direct positioning is in use, this value sets the bottom coord of the view.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// NetworkImageView resolves and applies its network image during its own onLayout. The
		// local source is therefore applied afterwards, so it is the one left showing. It is
		// reapplied on every layout pass, not only once.
		super.onLayout(changed, left, top, right, bottom);
		// The setters keep at most one flag true, so this order decides nothing while that rule
		// holds.
		if(mShowBitmap) {
			setImageBitmap(mLocalBitmap);
		}
		else if(mShowDrawableResource) {
			setImageResource(mDrawableId);
		}
		else if(mShowDrawable) {
			setImageDrawable(mLocalDrawable);
		}
	}
	
	/**
	 * Sets a bitmap as the current image for display by the network image view.
	 * The image does not actually get set until layout occurs.  Calling this
	 * method will result in a requestLayout() call on the view.
	 *
	 * @param bitmap A bitmap to be set as source.
	 */
	public void setLocalImageBitmap(@NonNull Bitmap bitmap) {
		mShowBitmap = true;
		mShowDrawableResource = false;
		mShowDrawable = false;
		mLocalBitmap = bitmap;
		super.setImageUrl(null, Images.getImageLoader(getContext()));
		// Needed because the bitmap is only applied in onLayout. Without a new layout pass, a view
		// that is already laid out keeps its old image.
		requestLayout();
	}
	
	/**
	 * Sets a drawable resource as the current image for display by the network image view.
	 * The image does not actually get set until layout occurs.  Calling this
	 * method will result in a requestLayout() call on the view.
	 *
	 * @param drawableResId The ID of a drawable resource.
	 */
	public void setLocalImageResource(@DrawableRes int drawableResId) {
		mShowDrawableResource = true;
		mShowBitmap = false;
		mShowDrawable = false;
		mDrawableId = drawableResId;
		super.setImageUrl(null, Images.getImageLoader(getContext()));
		// Same reason as for the bitmap: the resource is only applied in onLayout.
		requestLayout();
	}
	
	/**
	 * Sets a drawable as the current image for display by the network image view.
	 * The image does not actually get set until layout occurs.  Calling this
	 * method will result in a requestLayout() call on the view.
	 *
	 * @param drawable A drawable source to be set as source.
	 */
	public void setLocalDrawable(@NonNull Drawable drawable) {
		mShowDrawable = true;
		mShowBitmap = false;
		mShowDrawableResource = false;
		mLocalDrawable = drawable;
		super.setImageUrl(null, Images.getImageLoader(getContext()));
		requestLayout();
	}
}
