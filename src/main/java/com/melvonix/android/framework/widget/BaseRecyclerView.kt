/*
 * Turns a RecyclerView into a list that shows either itself or a separate empty-state view,
 * depending on whether the adapter has items. When automatic checking is on, setAdapter attaches
 * an observer to the adapter. The observer's change, insert and remove callbacks call
 * updateViewState, and so does assigning emptyStateView. Each constructor installs a vertical
 * linear layout. setScrollDirection can switch that to a horizontal list, and setGridView can
 * switch it to a grid whose column count comes from screen width. Once in grid mode, a full data
 * change with fewer items than columns narrows the grid to one column per item.
 */
package com.melvonix.android.framework.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView that has basic features
 *
 * This class extends the androidx.recyclerview.widget.RecyclerView and adds common functionality
 * such as the ability to set an empty state/view.
 *
 */
class BaseRecyclerView : RecyclerView {


    /**
     * Only setGridView sets this to true, and the observer's onChanged reads it to decide whether
     * to narrow the grid.
     */
    var isGridLayout = false

    var emptyStateView: View? = null
        set(emptyView) {
            field = emptyView
            // Assigning the view applies the current visibility right away, so it works whether it
            // is set before or after the adapter.
            updateViewState()
        }

    private var adapterDataObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            updateViewState()

            // Shrink the grid to the item count when there are fewer items than columns
            if (isGridLayout){
                // Example: on a 360dp-wide screen there are 3 columns, so with 2 items the layout
                // is replaced by a 2-column grid, while 0 items or 4 or more items leave it
                // unchanged.
                if (adapter!!.itemCount > 0 && adapter!!.itemCount <= calculateNoOfColumnsGridView(context)){
                    layoutManager = GridLayoutManager(context, adapter!!.itemCount)
                }
            }

        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            updateViewState()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            updateViewState()
        }
    }

    /**
     * Only setAdapter reads this, so changing it while an adapter is attached neither adds nor
     * removes the observer.
     */
    private var isAutomaticCheckEmpty = true

    constructor(context: Context) : super(context) {
        // The lookup picks VERTICAL (index 1), giving a top-to-bottom list that is not reversed.
        layoutManager = LinearLayoutManager(getContext(), Orientation.values().first { it.linearLayoutManagerIndex == (LinearLayoutManager.VERTICAL) }.linearLayoutManagerIndex, false)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        layoutManager = LinearLayoutManager(getContext(), Orientation.values().first { it.linearLayoutManagerIndex == (LinearLayoutManager.VERTICAL) }.linearLayoutManagerIndex, false)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        layoutManager = LinearLayoutManager(getContext(), Orientation.values().first { it.linearLayoutManagerIndex == (LinearLayoutManager.VERTICAL) }.linearLayoutManagerIndex, false)
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        if (isAutomaticCheckEmpty) {
            // The observer is removed from the old adapter before the new one replaces it, so the
            // old adapter's changes stop updating this view.
            if (getAdapter() != null)
                getAdapter()!!.unregisterAdapterDataObserver(adapterDataObserver)
            adapter?.registerAdapterDataObserver(adapterDataObserver)
        }

        super.setAdapter(adapter)
        // With a null adapter the list counts as not empty, so the empty view is hidden and the
        // list is shown.
        updateViewState()
    }

    fun setAutomaticCheckEmpty(isAutomatic: Boolean) {
        isAutomaticCheckEmpty = isAutomatic
    }

    fun setScrollDirection(axis: Orientation) {
        // The lookup returns the entry whose index equals axis's own index, which is passed as the
        // orientation: 0 for horizontal, 1 for vertical.
        layoutManager = LinearLayoutManager(context, Orientation.values().first { it.linearLayoutManagerIndex == axis.linearLayoutManagerIndex }.linearLayoutManagerIndex, false)
    }

    fun isAutomaticCheckEmpty(): Boolean {
        return isAutomaticCheckEmpty
    }

    fun setGridView(context: Context) {
        layoutManager = GridLayoutManager(getContext(), calculateNoOfColumnsGridView(context))
        isGridLayout = true
    }

    fun calculateNoOfColumnsGridView(context: Context): Int {
        val displayMetrics = context.resources.displayMetrics
        // You can also replace 100 with any image width that you want
        return (displayMetrics.widthPixels / displayMetrics.density / 100).toInt()
    }



    fun updateViewState() {
        if (emptyStateView != null) {
            // Empty means an adapter is attached and reports zero items.
            val isEmpty = adapter != null && adapter!!.itemCount == 0
            // Exactly one of the two views is visible; without an empty-state view nothing is
            // changed.
            emptyStateView!!.visibility = if (isEmpty) View.VISIBLE else View.GONE
            visibility = if (isEmpty) View.GONE else View.VISIBLE
        }
    }

    /**
     * Use to determine what orientation the scroll vector of the layout manager has.
     */
    enum class Orientation constructor(val linearLayoutManagerIndex: Int) {
        HORIZONTAL(0),
        VERTICAL(1);
    }
}
