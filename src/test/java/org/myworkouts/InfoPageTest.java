/*
 * Opens InfoActivity with a page path and two button labels, then checks three things: that the
 * WebView loads the matching English asset page, that the result stays cancelled until a button is
 * pressed, and that the first button sets RESULT_FIRST_USER and finishes. A second test checks
 * htmlExists for a listed page, for a page without an English file and for a null context.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.widget.Button;

import com.goebl.myworkouts.about.InfoActivity;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Help and terms pages: an HTML page from the assets, two buttons, the pressed one as result. */
@RunWith(RobolectricTestRunner.class)
public class InfoPageTest {

    @Test
    public void showsPageAndReturnsPressedButton() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // newIntentWithButtons carries the page path and both labels; setup() creates, starts and
        // resumes the activity.
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class,
                InfoActivity.newIntentWithButtons(context, "legal/terms-of-use", "Accept", "Decline"))
                .setup().get();

        WebView webView = activity.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/www/info/legal/terms-of-use.en.html", url);
        // The asset behind that URL must exist and be non-empty: read returns -1 at end of stream,
        // so a first byte above 0 shows there is content.
        try (InputStream page = context.getAssets().open("www/info/legal/terms-of-use.en.html")) {
            assertTrue(page.read() > 0);
        }
        // Before any press, the result is still RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        Button accept = activity.findViewById(R.id.button1);
        assertEquals("Accept", accept.getText().toString());
        accept.performClick();
        // The first button maps to RESULT_FIRST_USER, and pressing it finishes the activity.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyListedPagesExist() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(InfoActivity.htmlExists(context, "help/about-maps"));
        assertFalse(InfoActivity.htmlExists(context, "help/weight-scale"));   // German only
        // A null context gives false rather than an exception.
        assertFalse(InfoActivity.htmlExists(null, "help/faq"));
    }
}
