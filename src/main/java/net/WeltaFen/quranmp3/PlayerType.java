package net.WeltaFen.quranmp3;

/** The default play mode of an episode (preference DEFAULT_PLAY_MODE). */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
