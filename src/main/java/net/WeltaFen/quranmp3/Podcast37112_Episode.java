package net.WeltaFen.quranmp3;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

/**
 * Shows one episode of the podcast: the track at the "TRACK_INDEX" extra of the playlist that
 * Podcast37112_PlaylistManager holds as its current one (its title, date and description).
 */
public class Podcast37112_Episode extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_episode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast37112_activity_title);

        Playlist playlist = Podcast37112_PlaylistManager.getCurrentPlaylist();
        int index = getIntent().getIntExtra("TRACK_INDEX", -1);
        AudioItem item = (playlist != null) && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        TextView titleView = (TextView) findViewById(R.id.episode_title);
        if (item == null) {
            titleView.setText(R.string.no_track);
            return;
        }
        titleView.setText(item.title);
        if ((item.releaseDate != null) && (item.releaseDate.length() > 0)) {
            ((TextView) findViewById(R.id.episode_date)).setText(DateUtils.formatDateTime(this,
                    DateParser.parse(item.releaseDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        }
        ((TextView) findViewById(R.id.episode_description)).setText(item.description);
    }

    /** Up goes back to the episode list. */
    @Override
    protected boolean isParentReachable() {
        return true;
    }
}
