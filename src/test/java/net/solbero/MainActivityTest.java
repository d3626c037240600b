/*
 * Launches the app's launcher activity under Robolectric and checks its asset page viewer through
 * the WebView's shadow. Each test gets a freshly set-up activity from launch(), presses the next
 * and previous buttons, and reads back what the shadow recorded: a loadDataWithBaseURL call for
 * image pages and a loadUrl call for HTML pages. Later tests cover the end-of-book dialog and its
 * market intent, the delayed scroll-then-show of a loaded page, and the count of Timer threads
 * after the activity is recreated.
 */
package net.solbero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

// Under Robolectric the framework's own assets follow the app's pages (1.png, 2.html):
// geoid_map/README.md comes third and webkit/android-weberror.png last.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Wildcard type because the activity class is only known at runtime, from the launch intent.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;
    private ShadowWebView web;

    @Before
    public void launch() throws Exception {
        // As the launcher does: the manifest's MAIN/LAUNCHER entry names the activity.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.solbero");
        Class<? extends Activity> launched =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the create, start and resume steps, so the first page is already loaded
        // before any test body runs.
        controller = Robolectric.buildActivity(launched, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        web = shadowOf(webView);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private AlertDialog nextUntilEndDialog() {
        // Stops after at most 100 clicks, so this returns null if no dialog ever appears.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) click(R.id.btnNext);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String imagePage(String name) {
        // Must match the activity's markup character for character, because the tests compare
        // whole strings.
        return "<html><head></head><body bgcolor=black><img src=\"" + name + "\"><p></p><body></html>";
    }

    @Test
    public void startShowsFirstPage() {
        LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        System.out.println("MainActivity shows: " + page.data);
        assertEquals("file:///android_asset/", page.baseUrl);
        assertEquals(imagePage("1.png"), page.data);
        // The first page is an image, so no loadUrl call has happened yet.
        assertNull(web.getLastLoadedUrl());
    }

    @Test
    public void nextShowsHtmlPageThenOtherNamesLoadNothing() {
        LoadDataWithBaseURL first = web.getLastLoadDataWithBaseURL();
        click(R.id.btnNext);
        assertEquals("file:///android_asset/2.html", web.getLastLoadedUrl());
        click(R.id.btnNext); // geoid_map/README.md
        assertEquals("file:///android_asset/2.html", web.getLastLoadedUrl());
        // The same record object shows that README.md caused no new loadDataWithBaseURL call.
        assertSame(first, web.getLastLoadDataWithBaseURL());
    }

    @Test
    public void prevShowsPreviousPageAndNothingOnFirst() {
        LoadDataWithBaseURL first = web.getLastLoadDataWithBaseURL();
        click(R.id.btnPrev);
        // Prev on the first page records no load at all.
        assertSame(first, web.getLastLoadDataWithBaseURL());
        click(R.id.btnNext);
        click(R.id.btnPrev);
        // Going back records a fresh load whose data equals the first page's data.
        assertNotSame(first, web.getLastLoadDataWithBaseURL());
        assertEquals(imagePage("1.png"), web.getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void nextOnLastPageOpensEndDialog() {
        AlertDialog dialog = nextUntilEndDialog();
        assertTrue(dialog.isShowing());
        assertEquals("最終ページです。", shadowOf(dialog).getTitle());
        assertEquals("続きや他の作品を読みますか？", shadowOf(dialog).getMessage());
        // The last asset stays on screen while the dialog is open.
        assertEquals(imagePage("webkit/android-weberror.png"), web.getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void endDialogYesSearchesMarketAndNoStartsNothing() {
        AlertDialog dialog = nextUntilEndDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs work the click posted, such as the dismissal.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Next on the last page opens a new dialog each time.
        click(R.id.btnNext);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://search?q=androbook", market.getDataString());
    }

    @Test
    public void loadedPageIsScrolledRightThenShown() throws InterruptedException {
        long loaded = System.currentTimeMillis();
        click(R.id.btnNext);
        int scrollX = webView.getScrollX();
        // The page is hidden immediately after it loads.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // Waits up to 50 × 100 ms = 5 s, idling the looper after each sleep so posted work from
        // the timer can run.
        for (int i = 0; i < 50 && webView.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, webView.getVisibility());
        // The page must stay hidden for at least 800 ms after the click.
        assertTrue(System.currentTimeMillis() - loaded >= 800);
        assertTrue(webView.getScrollX() > scrollX);
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void recreatedActivityLeavesOneDrawTimerRunning() throws InterruptedException {
        // The baseline already includes any timer started by the first creation.
        long running = timerThreads();
        controller.recreate(); // as on screen rotation
        // Gives the old activity's timer up to 20 × 50 ms = 1 s to end before the count is
        // checked.
        for (int i = 0; i < 20 && timerThreads() > running; i++) Thread.sleep(50);
        assertEquals(running, timerThreads());
    }
}
