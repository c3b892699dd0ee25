/*
 * Runs the app once under Robolectric against a local game server and prints what a player would
 * see: the splash, the login button, the loaded game address and any dialog message. It stops the
 * server itself when done.
 */
package com.evdelix.h5microdalanshell;

import static com.evdelix.h5microdalanshell.H5GameActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import gameapi.GameApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Robolectric hosts the app as Android would, with the stand-in game API server on 127.0.0.1.
 * mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        H5GameActivity activity = launch(GameApiServer.games()).get();
        View splash = view(activity, "mir_img_bg");
        View login = view(activity, "iv_login");
        // Stops waiting at either outcome: the login button shows once the address came back, and
        // a dialog shows when init failed.
        idleUntil(() -> login.getVisibility() == View.VISIBLE || message() != null);
        // Lets the delayed automatic login run.
        idleFor(1000);
        String url = loadedUrl(activity);
        // null when no game page was loaded, as after an init failure.
        if (url != null) {
            shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), url); // the engine finishes the page
        }
        System.out.println("splash: " + (splash.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("login button: " + (login.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("game page: " + url);
        System.out.println("dialog: " + message());
        server.stop();
    }

    private static CharSequence message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still on screen counts; a dismissed one gives null.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage() : null;
    }
}
