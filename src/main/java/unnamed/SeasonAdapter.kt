package unnamed

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.sa.moviesfree.R

/** The season picker: one row per season, the [selected] one marked. */
class SeasonAdapter(private val seasons: List<Int>, private var selected: Int) :
    RecyclerView.Adapter<SeasonAdapter.Holder>() {

    private var onSeasonSelected: ((Int) -> Unit)? = null

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /** [listener] gets the selected season at once, then each season picked. */
    fun setOnSeasonSelected(listener: (Int) -> Unit) {
        onSeasonSelected = listener
        listener(selected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_season, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val season = seasons[position]
        holder.text.text = holder.text.context.getString(R.string.season_number, season)
        holder.text.setBackgroundColor(Color.parseColor(if (season == selected) "#FF9800" else "#616161"))
        holder.text.setOnClickListener {
            selected = season
            notifyDataSetChanged()
            onSeasonSelected?.invoke(season)
        }
    }

    override fun getItemCount() = seasons.size
}
