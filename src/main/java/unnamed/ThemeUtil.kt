package unnamed

import android.content.Context
import android.util.TypedValue

object ThemeUtil {
    /** The colour the theme of [context] gives the attribute [attr]. */
    fun getColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return value.data
    }
}
