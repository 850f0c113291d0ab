package io.sa.moviesfree.view.widget

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/** The grid of a title list: [spanCount] columns, laid out in full inside the scrolling screen. */
class MovieGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {
    override fun canScrollVertically() = false
}
