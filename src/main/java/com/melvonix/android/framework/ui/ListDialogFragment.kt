/*
 * Shows a titled list dialog of DialogListItem entries followed by an extra cancel row, and
 * reports the tapped entry to a listener. Callers create it with newInstance so the title argument
 * exists. They then call setDataSource before the dialog is built, because SourcesAdapter copies
 * itemList once in onCreateDialog and listener is lateinit. Tapping a real entry calls the
 * listener and dismisses; tapping the cancel row only dismisses.
 */
package com.melvonix.android.framework.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.melvonix.android.framework.R

class ListDialogFragment : DialogFragment() {

    /**
     * Filled by setDataSource and read when the adapter is built, then again on every click to
     * tell real entries from the cancel row.
     */
    private val itemList: ArrayList<DialogListItem> = ArrayList()
    private lateinit var sourcesAdapter: SourcesAdapter<DialogListItem>
    private var title: String = ""
    /**
     * Unset until setDataSource runs; reading it earlier throws.
     */
    private lateinit var listener: DialogListItemListener<in DialogListItem>

    interface DialogListItemListener<T : DialogListItem> {
        fun onDialogItemSelected(listItem: T)
    }

    interface DialogListItem {
        fun getTitleResource(): Int
        fun getNameIdentifier(): String
        fun getTextColorResource(): Int
    }

    companion object {
        const val TITLE_ARG = "title"

        fun newInstance(title: String): ListDialogFragment {
            val fragment = ListDialogFragment()
            val args = Bundle()
            args.putString(TITLE_ARG, title)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The non-null assertion requires arguments, which newInstance always sets.
        if (arguments!!.containsKey(TITLE_ARG)) {
            title = arguments!!.getString(TITLE_ARG) ?: ""
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        sourcesAdapter = SourcesAdapter(context!!, itemList)
        return AlertDialog.Builder(context)
            .setCustomTitle(getCustomDialogTitle(title))
            .setAdapter(sourcesAdapter,
                DialogInterface.OnClickListener { dialog, position ->
                    if (position < itemList.size) {
                        // Only real entries reach here: with 3 items, positions 0 to 2 call the
                        // listener, while position 3 is the cancel row and falls through to
                        // dismiss.
                        listener.onDialogItemSelected(sourcesAdapter.getItem(position) as DialogListItem)
                    }
                    dialog.dismiss()
                })
            .create()
    }

    private fun getCustomDialogTitle(title: String): TextView {
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val titleText = inflater.inflate(R.layout.dialog_title, null) as TextView
        titleText.text = title;
        return titleText
    }

    fun setDataSource(itemList: ArrayList<DialogListItem>, listener: DialogListItemListener<in DialogListItem>) {
        // Drops any of the given items already present before adding them, so passing the same
        // list twice does not duplicate entries.
        this.itemList.removeAll(itemList)
        this.itemList.addAll(itemList);
        this.listener = listener
    }

    /**
     * Holds the real entries through ArrayAdapter and reports one extra position for the cancel
     * row.
     */
    class SourcesAdapter<T : DialogListItem>(context: Context, val sources: ArrayList<T>) : ArrayAdapter<DialogListItem>(context, 0) {

        private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
        private var cancelTitle = context.getString(R.string.apt__action_cancel)

        init {
            for (source in sources) {
                add(source)
            }
        }

        // Increases the count in number of items in order to add the cancel item to the list dialog.
        override fun getCount(): Int {
            // For example, 3 sources give 4 rows, the last at position 3.
            return super.getCount() + 1
        }

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            if (row == null) {
                row = layoutInflater.inflate(R.layout.aapt_cell_generic_list_dialog, parent, false)
            }

            val listItemTitle = row?.findViewById<TextView>(R.id.listItemTitleTextView) as TextView

            // The extra row sits at index sources.size, one past the last real entry, and uses the
            // cancel string and a fixed color instead of an item's resources.
            if (pos == sources.size) {
                listItemTitle.text = cancelTitle
                listItemTitle.setTextColor(Color.parseColor("#00A3E4"))
            } else {
                val item = getItem(pos)
                if (item is DialogListItem) {
                    listItemTitle.text = context.getString(item.getTitleResource())
                    listItemTitle.setTextColor(ContextCompat.getColor(context, item.getTextColorResource()))
                }
            }
            return row!!
        }
    }
}
