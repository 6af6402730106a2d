package net.WeltaFen.quranmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: the API is settled, the bodies are to be written. */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** Which kind of screen drives the service (extra PLAYER_TYPE). */
    int playerType;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    void setCacheEnabled(boolean enabled) {
    }

    Playlist currentPlaylist() {
        return null;
    }

    void setPlaylist(Playlist playlist) {
    }

    AudioItem getCurrentItem() {
        return AudioItem.empty();
    }

    String getNowPlayingText() {
        return "";
    }

    PlaybackState playerState() {
        return PlaybackState.Stopped;
    }

    boolean isPlaying() {
        return false;
    }

    boolean isPaused() {
        return false;
    }

    boolean isStopped() {
        return true;
    }

    boolean isPrepared() {
        return false;
    }

    boolean isStreaming() {
        return false;
    }

    int getCurrentPosition() {
        return 0;
    }

    int getDuration() {
        return -1;
    }

    void seekTo(int ms) {
    }

    Playlist.PlaybackOrder playbackOrder() {
        return Playlist.PlaybackOrder.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
    }

    String getPlayAction() {
        return "net.example.quranmp3.audio.action.PLAY";
    }

    String getPauseAction() {
        return "net.example.quranmp3.audio.action.PAUSE";
    }

    String getStopAction() {
        return "net.example.quranmp3.audio.action.STOP";
    }

    String getPreviousAction() {
        return "net.example.quranmp3.audio.action.PREVIOUS";
    }

    String getNextAction() {
        return "net.example.quranmp3.audio.action.NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }
}
