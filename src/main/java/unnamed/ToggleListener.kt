package unnamed

interface ToggleListener {
    fun onToggle(isChecked: Boolean)
}
