/*
 * Binds a season's episodes to text cells. Each cell shows the episode's name, or its number when
 * the name is empty, and is orange when its url matches the last watched id stored in AnimeDb for
 * this title, grey otherwise. That id is read at construction and again in onDataChanged, which
 * then redraws every cell.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.sa.moviesfree.R
import io.sa.moviesfree.model.Episode

/** The episode grid of a season: a cell per episode, the last one watched marked; a tap hands on its id. */
class EpisodeAdapter(
    private val context: Context,
    private val animeId: String,
    private val episodes: List<Episode>,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<EpisodeAdapter.Holder>(), OnDataChanged {

    private var lastWatchedId = AnimeDb.getInstance(context).getLastWatchedId(animeId)

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onDataChanged() {
        lastWatchedId = AnimeDb.getInstance(context).getLastWatchedId(animeId)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_episode, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val episode = episodes[position]
        holder.text.text = episode.name.ifEmpty { episode.number.toString() }
        // The episode's url serves as its id, both for this match and as the value handed to
        // onClick.
        holder.text.setBackgroundColor(Color.parseColor(if (episode.url == lastWatchedId) "#FF9800" else "#455A64"))
        holder.text.setOnClickListener { onClick(episode.url) }
    }

    override fun getItemCount() = episodes.size
}
