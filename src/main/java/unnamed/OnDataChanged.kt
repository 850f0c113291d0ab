package unnamed

/** A list that re-reads its data when told it changed. */
interface OnDataChanged {
    fun onDataChanged()
}
