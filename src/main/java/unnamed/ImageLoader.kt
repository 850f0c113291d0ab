package unnamed

import android.graphics.Bitmap
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target

object ImageLoader {
    /** Loads the image at [url] as a bitmap, for the view [view], into [target]. */
    fun load(view: View, url: String, target: Target<Bitmap>) {
        Glide.with(view).asBitmap().load(url).into(target)
    }
}
