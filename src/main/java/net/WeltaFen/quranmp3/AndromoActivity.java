package net.WeltaFen.quranmp3;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** SKELETON: the API is settled, the bodies are to be written. */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean x) {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    public static class NavigationHelper {
        public boolean isParentReachable(Activity activity, String style) {
            return false;
        }
    }
}
