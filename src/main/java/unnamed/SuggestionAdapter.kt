package unnamed

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import io.sa.moviesfree.R
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.view.DetailAnimeActivity

/** Related titles: a poster and title per row; a tap opens the title's detail screen. */
class SuggestionAdapter(private val context: Context, private val animes: List<Anime>) :
    RecyclerView.Adapter<SuggestionAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.suggestionPoster)
        val title: TextView = view.findViewById(R.id.suggestionTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_suggestion, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val anime = animes[position]
        holder.title.text = anime.title
        Glide.with(holder.poster).load(anime.poster).into(holder.poster)
        holder.itemView.setOnClickListener {
            DetailAnimeActivity.Launcher.start(context as Activity, anime, holder.poster)
        }
    }

    override fun getItemCount() = animes.size
}
