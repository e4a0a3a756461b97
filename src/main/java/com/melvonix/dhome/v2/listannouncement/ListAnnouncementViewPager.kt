/*
 * Builds a horizontally paged list of announcement cards, each showing a title, the content and a
 * preview taken from the first attachment present. The preview follows the attachment type. Glide
 * loads an image from the server's /files/ path, a video gets a play icon, a PDF gets a marker,
 * and no usable attachment gets the news placeholder. Tapping a card stores its uuid in a static
 * field of ListAnnouncementDetailsActivity and then starts that screen. Each inflated view is its
 * own page key, and pages are 0.9 wide.
 */
package com.melvonix.dhome.v2.listannouncement

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.viewpager.widget.PagerAdapter

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.FilesByAttachment1
import com.melvonix.dhome.v2.retrofitv2.FilesByAttachment2
import com.melvonix.dhome.v2.retrofitv2.FilesByAttachment3
import com.melvonix.dhome.v2.retrofitv2.FilesByAttachment4
import com.melvonix.dhome.v2.retrofitv2.FilesByAttachment5
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide

class ListAnnouncementViewPager(private val context: Context, private val activity: Activity, private val announcementObject: ArrayList<ListAnnouncementObject>) : PagerAdapter() {

    private val inflater: LayoutInflater

    init {
        // Built once and reused for every card inflated in instantiateItem.
        inflater = LayoutInflater.from(context)
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast holds because instantiateItem always returns the page view as its key.
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        return announcementObject.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Passing false defers attachment to the explicit addView at the end of instantiateItem.
        val itemView = inflater.inflate(R.layout.v2_slider_announcement, container, false)

        Calligrapher(context).setFont(itemView)

        val imageView = itemView.findViewById(io.dhome.android.R.id.imageView) as ImageView
        val titleTextView = itemView.findViewById(io.dhome.android.R.id.titleTextView) as TextView
        val contentTextView = itemView.findViewById(io.dhome.android.R.id.contentTextView) as TextView
        val cardView = itemView.findViewById(io.dhome.android.R.id.cardView) as CardView
        val playImageView = itemView.findViewById(io.dhome.android.R.id.playImageView) as ImageView
        val newsLinearLayout = itemView.findViewById(io.dhome.android.R.id.newsLinearLayout) as LinearLayout
        val pdfLinearLayout = itemView.findViewById(io.dhome.android.R.id.pdfLinearLayout) as LinearLayout

        val uuid = announcementObject[position].uuid
        val title = announcementObject[position].title
        val content = announcementObject[position].content
        val attachment1 = announcementObject[position].attachment1
        val attachment2 = announcementObject[position].attachment2
        val attachment3 = announcementObject[position].attachment3
        val attachment4 = announcementObject[position].attachment4
        val attachment5 = announcementObject[position].attachment5

        // Both stay null when every slot is empty, which sends the card to the placeholder branch.
        var attachmentUUID: String? = null
        var attachmentType: String? = null

        // The first non-null attachment provides the preview.
        when {
            // The branches are checked in slot order. With slot 1 null and slots 2 and 4 set, slot
            // 2's uuid and type are used and slot 4 is ignored.
            attachment1 != null -> {
                attachmentUUID = attachment1.uuid
                attachmentType = attachment1.type
            }
            attachment2 != null -> {
                attachmentUUID = attachment2.uuid
                attachmentType = attachment2.type
            }
            attachment3 != null -> {
                attachmentUUID = attachment3.uuid
                attachmentType = attachment3.type
            }
            attachment4 != null -> {
                attachmentUUID = attachment4.uuid
                attachmentType = attachment4.type
            }
            attachment5 != null -> {
                attachmentUUID = attachment5.uuid
                attachmentType = attachment5.type
            }
        }

        // Reset every overlay so only the branch matching the type shows one.
        playImageView.visibility = View.INVISIBLE
        newsLinearLayout.visibility = View.INVISIBLE
        pdfLinearLayout.visibility = View.INVISIBLE

        when {
            // Both values must be non-null. A slot with a null uuid or type falls through to the
            // placeholder, just like having no attachment.
            attachmentUUID != null && attachmentType != null -> { when {
                // The checks match substrings, so "image/png" counts as an image. A type matching
                // several words runs each matching block.
                attachmentType.contains("image") -> Glide.with(context).load(DHomeRestClient.BASE_URL + "/files/" + attachmentUUID).into(imageView)
            }

                when {
                    attachmentType.contains("pdf") -> pdfLinearLayout.visibility = View.VISIBLE
                }

                when {
                    attachmentType.contains("video") -> {
                        // Resource id 0 clears the image so only the play icon marks the video.
                        imageView.setImageResource(0)
                        playImageView.visibility = View.VISIBLE
                    }
                }
            }
            else -> {
                imageView.setImageResource(0)
                newsLinearLayout.visibility = View.VISIBLE
            }
        }

        // Null title or content is passed through as the text as it stands.
        titleTextView.text = title

        contentTextView.text = content

        cardView.setOnClickListener {
            // The uuid is handed over through this static field, so it has to be set before
            // startActivity below.
            ListAnnouncementDetailsActivity.announcementUUID = uuid

            val intent = Intent(context, ListAnnouncementDetailsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(intent)
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        // The card is inserted at child index 0 of the container.
        container.addView(itemView, 0)

        return itemView
    }

    override fun saveState(): Parcelable? {
        // Returning null here, together with the empty restoreState, means no pager state is kept.
        return null
    }

    override fun getPageWidth(position: Int): Float {
        // At 0.9 each card covers 90% of the width, leaving part of the next card visible.
        return 0.9f
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {

    }
}
