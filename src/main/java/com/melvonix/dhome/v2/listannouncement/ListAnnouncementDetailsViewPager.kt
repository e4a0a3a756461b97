/*
 * Builds one full-width page per announcement attachment and lets a tap on the page open that
 * attachment in a matching viewer screen. instantiateItem inflates a page, reads the item's uuid,
 * type, name and url, and picks the preview from the type. Glide loads image files from the
 * server's /files/ path, videos get a play icon, PDFs get a marker, and a null type gets the news
 * placeholder. The inflated view is itself the page key, so isViewFromObject compares it directly
 * and destroyItem removes it. No pager state is saved or restored.
 */
package com.melvonix.dhome.v2.listannouncement

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.viewpager.widget.PagerAdapter

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.camera.ViewImageActivity
import com.melvonix.dhome.v2.utils.document.ViewPDFActivity
import com.melvonix.dhome.v2.utils.video.ViewVideoActivity
import com.bumptech.glide.Glide

class ListAnnouncementDetailsViewPager(private val context: Context, private val activity: Activity, private val listAnnouncementDetailsObject: ArrayList<ListAnnouncementDetailsObject>) : PagerAdapter() {

    private val inflater: LayoutInflater

    init {
        // Built once from the constructor context and reused for every page.
        inflater = LayoutInflater.from(context)
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The key object is always the view returned by instantiateItem, so this cast holds.
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        return listAnnouncementDetailsObject.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Passing false leaves attaching to the addView call below, while container still supplies
        // the layout params.
        val itemView = inflater.inflate(R.layout.v2_slider_announcement_details, container, false)

        Calligrapher(context).setFont(itemView)

        val imageView = itemView.findViewById(io.dhome.android.R.id.imageView) as ImageView
        val playImageView = itemView.findViewById(io.dhome.android.R.id.playImageView) as ImageView
        val newsLinearLayout = itemView.findViewById(io.dhome.android.R.id.newsLinearLayout) as LinearLayout
        val viewFrameLayout = itemView.findViewById(io.dhome.android.R.id.viewFrameLayout) as FrameLayout
        val pdfLinearLayout = itemView.findViewById(io.dhome.android.R.id.pdfLinearLayout) as LinearLayout

        val uuid = listAnnouncementDetailsObject[position].uuid
        val type = listAnnouncementDetailsObject[position].type
        val name = listAnnouncementDetailsObject[position].name
        val url = listAnnouncementDetailsObject[position].url

        // All overlays start hidden, so only the branch matching the type turns one on.
        playImageView.visibility = View.INVISIBLE
        newsLinearLayout.visibility = View.INVISIBLE
        pdfLinearLayout.visibility = View.INVISIBLE

        // Each check uses contains, not equality, and the three inner when blocks are independent.
        // "video/mp4" clears the image and shows the play icon. A type matching none of the words
        // leaves the inflated layout's image and no overlay.
        when {
            type != null -> { when {
                type.contains("image") -> Glide.with(context).load(DHomeRestClient.BASE_URL + "/files/" + uuid).into(imageView)
            }

                when {
                    type.contains("pdf") -> pdfLinearLayout.visibility = View.VISIBLE
                }

                when {
                    type.contains("video") -> {
                        // Resource id 0 clears the image so no picture shows behind the play icon.
                        imageView.setImageResource(0)
                        playImageView.visibility = View.VISIBLE
                    }
                }
            }
            else -> {
                // A null type means there is no file, so the image is cleared and the news
                // placeholder shows instead.
                imageView.setImageResource(0)
                newsLinearLayout.visibility = View.VISIBLE
            }
        }

        // A tap does nothing when type is null. Image and video URLs travel as intent extras,
        // while the PDF URL and title go through static fields.
        viewFrameLayout.setOnClickListener {
            when {
                type != null -> {
                    when {
                        type.contains("image") -> {
                            val intent = Intent(context, ViewImageActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.putExtra("getImageUrl", DHomeRestClient.BASE_URL + "/files/" + uuid)
                            context.startActivity(intent)
                            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        }
                    }

                    when {
                        type.contains("pdf") -> {
                            val intent = Intent(context, ViewPDFActivity::class.java)
                            // These static fields must be assigned before startActivity, because
                            // the viewer reads them instead of intent extras.
                            ViewPDFActivity.pdfURL = DHomeRestClient.BASE_URL + "/files/" + uuid
                            ViewPDFActivity.pdfTitle = name
                            activity.startActivity(intent)
                            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        }
                    }

                    when {
                        type.contains("video") -> {
                            val intent = Intent(context, ViewVideoActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.putExtra("getVideoUrl", DHomeRestClient.BASE_URL + "/files/" + uuid)
                            intent.putExtra("getVideoUUID", uuid)
                            // The flag is passed as the string "false", not a boolean extra.
                            intent.putExtra("getClear", "false")
                            context.startActivity(intent)
                            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        }
                    }
                }
            }
        }

        // The page is inserted at child index 0 of the container.
        container.addView(itemView, 0)

        return itemView
    }

    override fun saveState(): Parcelable? {
        // With null here and an empty restoreState, no adapter state outlives the pager.
        return null
    }

    override fun getPageWidth(position: Int): Float {
        // Each page fills the whole pager width, unlike the 0.9 used by the announcement list.
        return 1.0f
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {

    }
}
