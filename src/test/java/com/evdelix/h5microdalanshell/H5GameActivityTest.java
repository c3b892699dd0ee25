/*
 * Robolectric tests that launch the game activity against a local HTTP server answering game
 * addresses, then drive it through login, logout, the back key, screen lock and layout cases.
 * launch starts the server and points request.base at it before building the activity. idleUntil
 * waits in real time for answers from network threads, while idleFor moves the paused fake clock
 * so that delayed posts run. Static state in the app outlives each test and is cleared in setUp;
 * tearDown stops the last server started.
 */
package com.evdelix.h5microdalanshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.evdelix.h5microdalanshell.utils.ButtonUtils;
import com.evdelix.h5microdalanshell.utils.UiUtils;
import com.evdelix.h5microdalanshell.webview.H5GameWebview;
import com.evdelix.h5microdalanshell.webview.IWebOutInterface;
import com.evdelix.union.dl_base.channelapi.ChannelInterface;

import gameapi.GameApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class H5GameActivityTest {
    /**
     * Address the tests expect for game 1001: its game_url with the channel settings appended as
     * query parameters, after which the login adds session_id and uid.
     */
    static final String GAME = "https://h5game.example/mir/index.html?game_id=1001&channel_id=1&game_name=mir&game_ver=1.0.0&game_channel_id=10011";
    /**
     * Static and set by launch, so Launch can reach it through its static import and tearDown
     * stops whichever server was started last.
     */
    static GameApiServer server;

    /**
     * A fresh server takes a free loopback port each time, and request.base is set before setup(),
     * because requests made during create and resume already read it.
     */
    static ActivityController<H5GameActivity> launch(Properties games) throws Exception {
        server = new GameApiServer(games);
        System.setProperty("request.base", server.getBase());
        return Robolectric.buildActivity(H5GameActivity.class).setup();
    }

    // idles the main looper, the clock standing still, until the answers from other threads have arrived
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 s of wall time, sleeping 10 ms between rounds so that the network
        // thread can answer; each idle() runs only what is already posted.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void idleFor(long millis) {
        // Advances the fake clock and runs every main-thread task that falls due, including tasks
        // posted while it runs, so the 1 s automatic login and its answer both complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static <T extends View> T view(H5GameActivity activity, String name) {
        // Finds views by resource name so that no R class is needed; getIdentifier gives 0 for a
        // name it does not know.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    static H5GameWebview gameView(H5GameActivity activity) {
        RelativeLayout root = view(activity, "mir_rl_root_view");
        // Relies on the game web view being the root layout's last child, added after the views of
        // the layout file.
        return (H5GameWebview) root.getChildAt(root.getChildCount() - 1);
    }

    // under Robolectric the X5 web view falls back to a system one
    static android.webkit.WebView webView(H5GameActivity activity) {
        // getView() gives the engine view inside the X5 wrapper, and its shadow records loads,
        // pauses, resumes and the JavaScript bridge.
        return (android.webkit.WebView) gameView(activity).getView();
    }

    static String loadedUrl(H5GameActivity activity) {
        // null until a page is loaded; after a logout the tests expect about:blank.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    // the game's address arrives, then the automatic login 1 s later
    static void idleToLogin(H5GameActivity activity) throws InterruptedException {
        // The login button turns visible only once the address request has answered, which makes
        // it the signal to wait for.
        idleUntil(() -> view(activity, "iv_login").getVisibility() == View.VISIBLE);
        idleFor(1000);
    }

    @Before
    public void setUp() throws Exception {
        // A static field, so it keeps a previous test's value; clearing it starts each activity
        // from "engine not ready".
        MirApplication.x5Inited = false;
        // sProgressDialog would otherwise still point at a dialog of an earlier test's activity.
        reset(UiUtils.class, "sProgressDialog", null);
        // A stamp left from an old clock would skew the guards: an old lastLoginTime of 5000
        // against a new clock at 100 gives -4900, under 4000, so the login is blocked.
        // lastClickViewId can stay, because a stamp of 0 skips the check.
        reset(ButtonUtils.class, "lastClickTime", 0L);
        reset(ButtonUtils.class, "lastLoginTime", 0L);
    }

    // static state lives on between tests, while Robolectric's clock starts again
    static void reset(Class<?> type, String name, Object value) throws Exception {
        // A null target in set() writes the static field, and setAccessible lets it reach a
        // private one.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void tearDown() {
        // null only before the first launch in this JVM.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Leaves the caller in the game, with the automatic login having loaded the game address.
     */
    private H5GameActivity playGame() throws Exception {
        H5GameActivity activity = launch(GameApiServer.games()).get();
        idleToLogin(activity);
        assertTrue(loadedUrl(activity).startsWith(GAME + "&session_id="));
        return activity;
    }

    @Test
    public void launchLoadsTheGameWithTheLogin() throws Exception {
        H5GameActivity activity = launch(GameApiServer.games()).get();
        View splash = view(activity, "mir_img_bg");
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Right after setup, before any answer arrives, the splash is showing and the window keeps
        // the screen on.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        idleToLogin(activity);
        String url = loadedUrl(activity);
        // session_id is a new UUID each login and uid is kept for the install, so both match
        // [\w-]+.
        assertTrue(url, url.matches(java.util.regex.Pattern.quote(GAME) + "&session_id=[\\w-]+&uid=[\\w-]+"));
        assertEquals(View.GONE, view(activity, "iv_login").getVisibility());
        // Nothing in Robolectric finishes a page, so the test calls onPageFinished itself; the
        // activity must then hide the splash and the last dialog shown.
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), url);
        assertEquals(View.GONE, splash.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noGameAddressShowsTheInitFailure() throws Exception {
        // With an empty table the server answers ret 2 with "unknown game_id 1001", which must
        // lead to the init-failure dialog.
        launch(new Properties());
        assertInitFailureDialog();

        // Second case: with the server stopped, the request fails to connect, and the same dialog
        // must appear.
        server.stop();
        Robolectric.buildActivity(H5GameActivity.class).setup();
        assertInitFailureDialog();
    }

    private void assertInitFailureDialog() throws InterruptedException {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "初始化失败".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("退出游戏", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Clears the last-dialog record so the second case cannot pass on the first case's dialog.
        ShadowAlertDialog.reset();
    }

    @Test
    public void logoutInsideTheGameReturnsToLogin() throws Exception {
        H5GameActivity activity = playGame();
        // Calls innerlogout the way the page would, through the object registered under H5Shell.
        assertLogoutReturnsToLogin(activity, () -> ((IWebOutInterface) shadowOf(webView(activity))
                .getJavascriptInterface(H5GameWebview.JS_BRIDGE_NAME)).innerlogout());
    }

    @Test
    public void channelAccountLogoutReturnsToLogin() throws Exception {
        H5GameActivity activity = playGame();
        // The channel's logout posts onAccountLogout to the listener that was handed over at
        // login.
        assertLogoutReturnsToLogin(activity, () -> ChannelInterface.logout(activity));
    }

    private void assertLogoutReturnsToLogin(H5GameActivity activity, Runnable logout) {
        // Spends 5 s in the game first, past the 4 s login guard, so the re-login 1 s after logout
        // (6 s after the first login) is not held back.
        idleFor(5000);
        logout.run();
        // Runs the logout posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", loadedUrl(activity));
        assertEquals(View.GONE, gameView(activity).getVisibility());
        assertEquals(View.VISIBLE, view(activity, "mir_img_bg").getVisibility());
        assertEquals(View.VISIBLE, view(activity, "iv_login").getVisibility());

        // One second later the automatic login runs again and loads the game with a new session.
        idleFor(1000);
        assertTrue(loadedUrl(activity).startsWith(GAME + "&session_id="));
        assertEquals(View.VISIBLE, gameView(activity).getVisibility());
    }

    @Test
    public void loginButtonLogsInOnceAfterAFailedLogin() throws Exception {
        // The automatic login at launch fails, leaving the login button on screen.
        ChannelInterface.failNextLogin();
        H5GameActivity activity = launch(GameApiServer.games()).get();
        idleToLogin(activity);
        View button = view(activity, "iv_login");
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick(); // inside the 4 s login guard: ignored, no progress dialog left behind
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        idleFor(3000);
        // Still null: the failed login loaded nothing, and the click that was ignored started no
        // login.
        assertNull(loadedUrl(activity));

        // Two clicks 500 ms apart; because each login brings a new session_id, an unchanged URL
        // one second later shows that only one login went through.
        button.performClick();
        idleFor(500);
        button.performClick();
        idleFor(600);
        String game = loadedUrl(activity);
        assertTrue(game.startsWith(GAME + "&session_id="));
        idleFor(1000);
        assertEquals(game, loadedUrl(activity));
    }

    @Test
    public void backKeyAsksBeforeLeavingAndTheGameGoesOn() throws Exception {
        H5GameActivity activity = playGame();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog puts "退出游戏" on the negative button, so the positive one means
        // staying, which must close the dialog and leave the game showing.
        assertEquals("确定要退出游戏吗?", shadowOf(dialog).getMessage());
        assertEquals("退出游戏", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, gameView(activity).getVisibility());
    }

    @Test
    public void screenLockPausesTheGameUntilItIsBackInFront() throws Exception {
        ActivityController<H5GameActivity> controller = launch(GameApiServer.games());
        idleToLogin(controller.get());
        android.webkit.WebView webView = webView(controller.get());
        // Screen-off must pause the web view at once and not resume it while the activity is still
        // in front.
        controller.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertFalse(shadowOf(webView).wasOnResumeCalled());

        // Only a full return through stop and restart to resume brings the web view back.
        controller.pause().stop().restart().start().resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
    }

    @Test
    public void gameUrlSeparatorIsAnAmpersandAfterAQuery() throws Exception {
        Properties games = new Properties();
        // A game_url that already has a query must get the parameters after &, as in
        // "...index.html?v=2&game_id=1001...", not a second "?".
        games.setProperty("1001", "https://h5game.example/mir/index.html?v=2");
        H5GameActivity activity = launch(games).get();
        idleToLogin(activity);
        assertTrue(loadedUrl(activity).startsWith(GAME.replace("?", "?v=2&")));
    }

    @Test
    public void notchScreenMovesTheRootViewDown() throws Exception {
        RelativeLayout root = view(launch(new Properties()).get(), "mir_rl_root_view");
        assertEquals(0, ((RelativeLayout.LayoutParams) root.getLayoutParams()).topMargin);
        // Declaring this device feature flag makes the next activity push its root layout down by
        // 80.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        root = view(Robolectric.buildActivity(H5GameActivity.class).setup().get(), "mir_rl_root_view");
        assertEquals(80, ((RelativeLayout.LayoutParams) root.getLayoutParams()).topMargin);
    }

    @Test
    public void buttonGuardsLetThroughOnlyPastTheirInterval() {
        // 999 ms is inside the 1000 ms window; a different id passes at once and becomes the one
        // remembered; after exactly 1000 ms it passes, because the check is a strict <.
        assertFalse(ButtonUtils.isFastDoubleClick(1));
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        assertTrue(ButtonUtils.isFastDoubleClick(1));
        assertFalse(ButtonUtils.isFastDoubleClick(2));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        assertFalse(ButtonUtils.isFastDoubleClick(2));

        // The same rule applies with the 4000 ms interval: 3999 ms blocked, 4000 ms passed.
        assertFalse(ButtonUtils.isFastLogin(4000));
        ShadowSystemClock.advanceBy(Duration.ofMillis(3999));
        assertTrue(ButtonUtils.isFastLogin(4000));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertFalse(ButtonUtils.isFastLogin(4000));
    }
}
