/*
 * Shows a dialog that lays out GridDialogItem entries as a three-column grid of icon-and-title
 * cells and reports taps through a serializable listener. The fragment builds an AlertDialog whose
 * list adapter, SourcesAdapter, reports a single row. That row hosts a RecyclerView driven by
 * GridDialogRecyclerViewAdapter, whose view holders bind each item's drawable and title and
 * forward taps to the listener. Callers create the fragment with newInstance, then assign listener
 * and call setDialogItemDataset before the dialog is created, since onCreateDialog reads both. The
 * listener and items survive recreation through the saved-instance bundle when they can be
 * serialized.
 */
package com.melvonix.android.framework.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.android.framework.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.Serializable

class GridDialogFragment : BottomSheetDialogFragment() {
    companion object {
        const val TITLE_ARG = "title"
        const val GRID_ITEM_LISTENER_ARG = "listenerArg"
        const val GRID_ITEMS_ARG = "gridItemsArg"

        /**
         * Only the title goes into the arguments; a null title becomes the default string resource
         * in onCreate.
         */
        fun newInstance(title: String? = null): GridDialogFragment {

            val fragment = GridDialogFragment()
            val args = Bundle()
            args.putString(TITLE_ARG, title)

            fragment.arguments = args

            return fragment
        }
    }

    /**
     * This must be assigned before onCreateDialog, which reads it without a check. After
     * recreation it is restored only if it was saved.
     */
    lateinit var listener: GridDialogRecyclerViewAdapter.GridDialogItemViewHolder.GridDialogItemListener
    var title: String? = ""
    var gridDialogItems : ArrayList<GridDialogItem> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing or wrongly typed entry in the bundle leaves the current value untouched.
        savedInstanceState?.let { state ->
            (state.getSerializable(GRID_ITEM_LISTENER_ARG) as? GridDialogRecyclerViewAdapter.GridDialogItemViewHolder.GridDialogItemListener)?.let { listener = it }
            @Suppress("UNCHECKED_CAST")
            (state.getSerializable(GRID_ITEMS_ARG) as? ArrayList<GridDialogItem>)?.let { gridDialogItems = it }
        }

        arguments?.let {
            // The title falls back to the select-action string when the argument is absent or
            // null.
            title = it.getString(TITLE_ARG) ?: getString(R.string.aapt_action_select_action)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::listener.isInitialized) {
            outState.putSerializable(GRID_ITEM_LISTENER_ARG, listener)
        }
        // The list is saved only if every item is Serializable; otherwise it is skipped and not
        // restored. An empty list passes all() and is saved.
        if (gridDialogItems.all { it is Serializable }) {
            outState.putSerializable(GRID_ITEMS_ARG, gridDialogItems)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context
        // The dialog list has one row that holds the whole grid. Taps reach listener through the
        // grid adapter, so the list's own click handler does nothing.
        val dialog = AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(SourcesAdapter(context!!, listener, gridDialogItems)) { _, _ -> }
                .setNegativeButton(R.string.apt__action_cancel, null)
                .create()
        return dialog
    }

    fun setDialogItemDataset(gridDialogItems : ArrayList<GridDialogItem>) {
        this.gridDialogItems = gridDialogItems
    }

    /**
     * This adapter ignores its ArrayAdapter contents and always shows one row built from
     * gridDialogItems.
     */
    class SourcesAdapter(context: Context,
                         var listener: GridDialogRecyclerViewAdapter.GridDialogItemViewHolder.GridDialogItemListener,
                         var gridDialogItems: ArrayList<GridDialogItem>)
        : ArrayAdapter<ListDialogFragment.DialogListItem>(context, 0) {
        private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused, but a new grid is inflated on every call. It is added only
            // when the container is still empty, so a reused row keeps its first grid.
            val rowView = convertView ?: layoutInflater.inflate(R.layout.aapt_grid_dialog, parent, false)

            val container = rowView.findViewById<View>(R.id.container) as ViewGroup

            // Add the grid RecyclerView to the container
            val contentView = View.inflate(context, R.layout.aapt_cell_bottom_sheet_dialog, null)

            (contentView.findViewById<View>(R.id.bottomSheetRecyclerView) as RecyclerView).apply {
                layoutManager = GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false)
                adapter = GridDialogRecyclerViewAdapter<GridDialogItem>(listener, gridDialogItems)
                val spanCount = 3
                val spacing = 1
                // Spacing of 1 is scaled by scaledDensity and truncated by toInt; for example, at
                // 2.75 it becomes 2 pixels.
                addItemDecoration(GridSpacingItemDecoration(  spanCount, (context.resources.displayMetrics.scaledDensity * spacing).toInt()))
            }

            if(container.childCount == 0) {
                container.addView(contentView)
            }

            return rowView
        }

        override fun getCount(): Int {
            // A fixed count of one row, which holds the entire grid.
            return 1
        }
    }

    /**
     * Both resources may be null; a null one is simply not applied to the cell.
     */
    interface GridDialogItem {
        val titleRes: Int?
        val drawableRes : Int?
    }

    /**
     * Binds items of type T into grid cells. The holder is contravariant in T, so a holder for a
     * supertype can bind this list's elements.
     */
    class GridDialogRecyclerViewAdapter<T : GridDialogItem> : RecyclerView.Adapter<GridDialogRecyclerViewAdapter.GridDialogItemViewHolder<in T>> {
        private var listener : GridDialogItemViewHolder.GridDialogItemListener

        private var gridDialogItems : ArrayList<T> = arrayListOf()

        constructor(listener: GridDialogItemViewHolder.GridDialogItemListener, gridDialogItems: ArrayList<T> = arrayListOf()) {
            this.listener = listener
            this.gridDialogItems = gridDialogItems
        }

        //region ViewHolder
        class GridDialogItemViewHolder<T : GridDialogItem> : RecyclerView.ViewHolder {
            private lateinit var gridDialogItem : T

            constructor(itemView: View, listener: GridDialogItemListener) : super(itemView) {
                // The item is read at tap time, so a tap reports whichever item was last bound to
                // this recycled holder.
                itemView.setOnClickListener { listener.onDialogItemClicked(gridDialogItem) }
            }

            /**
             * Only non-null resources are set; for a null one, the image or text view keeps
             * whatever it already shows.
             */
            fun updateData(gridDialogItem: T) {
                gridDialogItem.let { item ->
                    this.gridDialogItem = item
                    // Update UI

                    item.drawableRes?.let {
                        itemView.findViewById<ImageView>(R.id.gridItemImageView).setImageResource(it)
                    }

                    item.titleRes?.let {
                        itemView.findViewById<TextView>(R.id.gridItemTextView).setText(it)
                    }
                }
            }

            /**
             * It extends Serializable so the fragment can put it into the saved-instance bundle.
             */
            interface GridDialogItemListener : Serializable {
                fun onDialogItemClicked(gridDialogItem: GridDialogItem)
            }
        }
        //endregion

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridDialogItemViewHolder<T> {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.aapt_cell_bottom_sheet_item, parent, false)
            return GridDialogItemViewHolder(view, listener)
        }

        override fun onBindViewHolder(holder: GridDialogItemViewHolder<in T>, position: Int) {
            holder.updateData(gridDialogItems[position])
        }

        override fun getItemCount() = gridDialogItems.size

        fun updateDataSet(gridDialogItems : ArrayList<T>) {
            this.gridDialogItems = gridDialogItems
            // The list reference is swapped and every cell is redrawn, with no per-item change
            // events.
            notifyDataSetChanged()
        }
    }
}
