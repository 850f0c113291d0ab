package unnamed

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.sa.moviesfree.R
import io.sa.moviesfree.model.Video

/** The trailers of a title: a row per trailer, with its name; a tap opens the trailer on YouTube. */
class VideoAdapter(private val videos: List<Video>) : RecyclerView.Adapter<VideoAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val video = videos[position]
        holder.text.text = video.name
        holder.text.setOnClickListener {
            it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=${video.key}")))
        }
    }

    override fun getItemCount() = videos.size
}
