/*
 * Resolves a browsable huvam: link through the package manager to whichever activity the manifest
 * routes it to, builds that activity with the link, and expects it to start WebActivity.
 * Sys.takeLink must then hand over the link once and return empty afterwards, and must also return
 * empty for a stored link that is too old.
 */
package de.dalvono.huvam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// An incoming huvam: link reaches the core once through Sys.takeLink.
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    @Test
    public void linkOpensTheMainWindowAndIsTakenOnce() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("huvam:join?c=42"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Flags 0 match against the manifest's intent filters; ri is null if no activity accepts
        // the link, and the next line then throws.
        ResolveInfo ri = App.app().getPackageManager().resolveActivity(view, 0);
        Class<?> k = Class.forName(ri.activityInfo.name);
        view.setClassName(App.app(), ri.activityInfo.name);
        Activity a = Robolectric.buildActivity(k.asSubclass(Activity.class), view).setup().get();
        assertEquals(WebActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("huvam:join?c=42", Sys.takeLink(App.app()));
        assertEquals("", Sys.takeLink(App.app()));

        // The saved link is dated 600_001 ms ago, just over ten minutes, and is expected to be
        // ignored.
        App.app().getSharedPreferences("huvam", 0).edit().putString("link", "huvam:old")
                .putLong("link_at", System.currentTimeMillis() - 600_001).apply();
        assertEquals("", Sys.takeLink(App.app()));
    }
}
