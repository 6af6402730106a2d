package net.WeltaFen.quranmp3;

/** Listener roles of a list screen. */
public final class ItemEventSource {

    private ItemEventSource() {
    }

    public interface OnItemSelectedListener {
    }

    public interface OnItemEventListener {
    }
}
