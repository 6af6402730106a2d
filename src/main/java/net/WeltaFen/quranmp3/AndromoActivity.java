/*
 * Base activity for the list screens. onCreate first has the subclass set its layout through
 * setContentView(). It then adopts R.id.toolbar as the action bar, but only when the toolbar
 * exists and isToolbarEnabled() allows it. The Up arrow follows isParentReachable(). Subclasses
 * steer this through the protected hooks, which all default to off except the toolbar. Up presses
 * finish the activity, and titles go to whichever of action bar or toolbar is present.
 */
package net.WeltaFen.quranmp3;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** Base of the list screens: content view, toolbar and its title, the base options menu, parent navigation. */
public abstract class AndromoActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass must set its layout here, before the toolbar lookup, since findViewById can
        // only find R.id.toolbar once a layout is in place.
        setContentView();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    protected abstract void setContentView();

    /**
     * Prefers the support action bar. The toolbar itself is titled only when it was not adopted,
     * for example when isToolbarEnabled() returned false.
     */
    protected void setToolbarTitle(int titleRes) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleRes);
        } else if (toolbar != null) {
            toolbar.setTitle(titleRes);
        }
    }

    /** The base menu work: the screen's own items are already in the menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean x) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this activity, which returns to whatever lies below it in the task; no
        // parent screen is launched.
        if (item.getItemId() == android.R.id.home) {   //  Up to the parent screen
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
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

    public static class NavigationHelper {
        /** True when one of the activity's parent classes exists. */
        public boolean isParentReachable(Activity activity, String style) {
            // Only AndromoActivity subclasses declare parent class names, so any other activity
            // yields false. The loop returns on the first name that loads: with names
            // {"a.Missing", "b.Present"}, the first throws and is skipped, and the second answers
            // true.
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not in this app
                    }
                }
            }
            return false;
        }
    }
}
