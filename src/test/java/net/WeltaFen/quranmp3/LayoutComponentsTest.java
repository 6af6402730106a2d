package net.WeltaFen.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayoutComponentsTest {

    /** On a large screen the span count follows the list's width once it is laid out, each time it is attached. */
    @Test
    @Config(qualifiers = "large-mdpi")
    public void gridPicksSpanCountFromWidthOnLargeScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
        list.setLayoutManager(manager);
        activity.setContentView(list, new ViewGroup.LayoutParams(1100, 500));
        shadowOf(Looper.getMainLooper()).idle();

        // a 360dp reference width per column: 1100px / 3 columns comes closest
        assertEquals(3, manager.getSpanCount());

        // attached again, it still starts from the one column asked for
        ((ViewGroup) list.getParent()).removeView(list);
        activity.setContentView(list, new ViewGroup.LayoutParams(1100, 500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }

    /** A scrim layout draws its insetForeground over the system-window insets it was given. */
    @Test
    public void scrimLayoutDrawsOverInsetsAfterFitSystemWindows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#66000000").build());
        layout.layout(0, 0, 200, 400);
        List<Rect> drawn = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                drawn.add(new Rect(rect));
            }
        };

        layout.draw(canvas);
        assertTrue(drawn.isEmpty());

        layout.fitSystemWindows(new Rect(0, 24, 0, 48));
        layout.draw(canvas);
        assertTrue(drawn.contains(new Rect(0, 0, 200, 24)));
        assertTrue(drawn.contains(new Rect(0, 352, 200, 400)));
    }
}
