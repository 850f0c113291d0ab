package unnamed

import io.sa.moviesfree.model.Category

/** A row of a source's category list: a header, or a category. */
class TrackItem(val isHeader: Boolean, val title: String, val category: Category? = null) {
    constructor(category: Category) : this(false, category.name, category)
}
