/*
 * Blurs a bitmap by shrinking each side to a quarter. It then averages every pixel with up to six
 * neighbours on each side, first along rows, then along columns, for each of the four ARGB
 * channels separately. The result is the small bitmap.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap

object ImageBlur {
    private const val SCALE = 4
    private const val RADIUS = 6

    /** A blurred copy of [bitmap]: scaled down, then box-blurred across and down. */
    fun blur(bitmap: Bitmap, context: Context): Bitmap {
        // coerceAtLeast keeps tiny bitmaps at one pixel. For example, a width of 3 gives 3 / 4 =
        // 0, which becomes 1.
        val width = (bitmap.width / SCALE).coerceAtLeast(1)
        val height = (bitmap.height / SCALE).coerceAtLeast(1)
        val small = Bitmap.createScaledBitmap(bitmap, width, height, true)
        val pixels = IntArray(width * height)
        small.getPixels(pixels, 0, width, 0, 0, width, height)
        val across = IntArray(pixels.size)
        for (y in 0 until height) boxBlur(pixels, across, y * width, 1, width)
        // The column pass reads the row pass's output in across and writes back into pixels, so
        // pixels holds the fully blurred image.
        for (x in 0 until width) boxBlur(across, pixels, x, width, height)
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /** Averages each of the [count] pixels from [start] (step [step]) with its RADIUS neighbours. */
    private fun boxBlur(src: IntArray, dst: IntArray, start: Int, step: Int, count: Int) {
        for (i in 0 until count) {
            var a = 0; var r = 0; var g = 0; var b = 0; var n = 0
            // The window is clipped at the ends, so edge pixels average fewer values. The first
            // pixel of a row takes indices 0 to 6, so n is 7, while a middle pixel takes 13.
            for (k in (i - RADIUS).coerceAtLeast(0)..(i + RADIUS).coerceAtMost(count - 1)) {
                val c = src[start + k * step]
                a += c ushr 24; r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF
                n++
            }
            dst[start + i * step] = (a / n shl 24) or (r / n shl 16) or (g / n shl 8) or (b / n)
        }
    }
}
