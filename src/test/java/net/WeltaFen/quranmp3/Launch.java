/*
 * Resolves the launcher activity named by the "activity" system property among the app's own
 * MAIN/LAUNCHER activities. It builds that activity through Robolectric with the resolved intent,
 * then waits until its RecyclerView shows rows. Finally it prints the action bar title and one
 * indented line per row. The server and the two services are set up before the activity is built,
 * so they are already in place when setup() drives its lifecycle.
 */
package net.WeltaFen.quranmp3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. Starts the launcher activity named by -Dactivity
 * (Audio524926 or Podcast37112) as Android would, with the stub media server up, lets its
 * services run, and prints what the screen shows: its title and its list rows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        StubServer.start();
        ServiceHost host = new ServiceHost();
        host.bindable(AudioService.class, "net.example.quranmp3.audio.action.START");
        host.bindable(AudioCacheService.class, "net.example.quranmp3.AudioCache.action.START", null);

        // Without -Dactivity the default is Audio524926.
        String name = System.getProperty("activity", "Audio524926");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            // Matching on "." plus the name avoids hitting a class that merely ends with the same
            // letters, such as XAudio524926. If several activities match, the last one returned
            // wins, because setClassName overwrites the component.
            if (info.activityInfo.name.endsWith("." + name)) {
                launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        // The component stays null only when no launcher activity matched.
        if (launcher.getComponent() == null) {
            throw new IllegalArgumentException("no launcher activity " + name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() runs create, start, resume and visible. The cast to AppCompatActivity is what
        // makes getSupportActionBar available at the print below; any other activity type fails
        // here with a ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(activityClass, launcher)
                .setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The condition given to runUntil is at least one laid-out row; printing earlier would
        // show the title alone.
        host.runUntil(() -> list.getChildCount() > 0);

        System.out.println(activity.getSupportActionBar().getTitle());
        // getChildCount counts laid-out row views, not adapter items, so only rows that fit on
        // screen are printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + text(list.getChildAt(i)));
        }
    }

    /**
     * Flattens a view tree depth-first: a TextView gives its text, a ViewGroup joins its
     * children's non-empty parts with " | ", and any other view gives "". For example, a row
     * holding TextViews "Al-Fatiha" and "Surah 1" plus an ImageView prints "Al-Fatiha | Surah 1".
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = text(((ViewGroup) view).getChildAt(i));
                // Empty parts are skipped so that no doubled or leading separators appear.
                if (part.length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(part);
                }
            }
        }
        return text.toString();
    }
}
