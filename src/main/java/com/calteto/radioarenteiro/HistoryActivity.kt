/*
 * Fetches the station's played list on a background thread and turns each entry's title into an
 * (artist, title) pair with MetadataManager.splitSong. It then hands the list back on the main
 * thread, where the progress view is hidden and either a HistoryAdapter fills the list or a toast
 * reports the failure.
 */
package com.calteto.radioarenteiro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import java.net.URL
import kotlin.concurrent.thread

/** Lists the songs that the station played recently, newest first. */
class HistoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        val progress = findViewById<View>(R.id.progress_history)
        val recycler = findViewById<RecyclerView>(R.id.recycler_history)
        recycler.layoutManager = LinearLayoutManager(this)

        // Network reads are not allowed on Android's main thread, so the request runs here, and
        // only the view changes go back through runOnUiThread.
        thread {
            // Null when the station can't be reached or answers badly.
            val songs = try {
                val played = JSONArray(URL("${MetadataManager.STATION_URL}/played?sid=1&type=json").readText())
                // One entry without a title string makes getString throw, and the catch below then
                // turns the whole list into null rather than a partial list; the station's order
                // is kept as it comes.
                List(played.length()) { MetadataManager.splitSong(played.getJSONObject(it).getString("title")) }
            } catch (e: Exception) {
                null
            }
            runOnUiThread {
                progress.visibility = View.GONE
                if (songs == null) {
                    Toast.makeText(this, "No se pudo cargar el historial", Toast.LENGTH_LONG).show()
                } else {
                    // An empty JSON array gives an empty list here, with no toast.
                    recycler.adapter = HistoryAdapter(songs)
                }
            }
        }
    }

    private class HistoryAdapter(private val songs: List<Pair<String?, String>>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
        ) {}

        override fun getItemCount() = songs.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val (artist, title) = songs[position]
            // Rows count from 1, so position 0 shows "1".
            holder.itemView.findViewById<TextView>(R.id.history_index).text = "${position + 1}"
            holder.itemView.findViewById<TextView>(R.id.history_title).text = title
            holder.itemView.findViewById<TextView>(R.id.history_artist).text = artist ?: ""
        }
    }
}
