package unnamed

import android.graphics.Color
import io.sa.moviesfree.model.CategoryColor
import kotlin.random.Random

object ColorUtil {
    private val palette = intArrayOf(
        0xFFE53935.toInt(), 0xFF8E24AA.toInt(), 0xFF3949AB.toInt(), 0xFF039BE5.toInt(),
        0xFF00897B.toInt(), 0xFF7CB342.toInt(), 0xFFFDD835.toInt(), 0xFFFB8C00.toInt()
    )

    /** A colour for a category, picked at random from the palette. */
    fun categoryColor() = CategoryColor(palette[Random.nextInt(palette.size)])

    /** True when dark text reads better than light text on [color]. */
    fun isLight(color: Int): Boolean =
        (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 > 0.5
}
