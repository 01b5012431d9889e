/*
 * Starts the app under Robolectric outside the test suite and shows what a person would see. It
 * finds the package's launcher activity, sets up LoginActivity with that intent, then show prints
 * the visible text tree and has AppTestSupport draw it. With -Dlogin, it starts the stub server
 * first, submits the form and polls until the login either starts another activity or brings the
 * form back, then shows the resulting screen.
 */
package com.lanlevio.acticall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlevio.acticall.ui.activities.HomeActivity;
import com.lanlevio.acticall.ui.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/**
 * The README's start command (not part of the test run): Robolectric is the host. It opens the
 * manifest's launcher activity, prints what the screen holds and draws it to target/screens/.
 * Given -Dlogin and -Dpassword, it starts the stub server, types them in, presses "Connexion",
 * lets the synchronisation run and does the same for the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String login = System.getProperty("login");
        // The stub server only matters when a login will be sent, so a plain start skips it.
        if (login != null) {
            AppTestSupport.server();
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws IndexOutOfBoundsException when the manifest declares no launcher activity
        // for this package.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
        show(activity, "start");
        if (login == null) {
            return;
        }
        AppTestSupport.submit(activity, login, System.getProperty("password", ""));
        final Activity from = activity;
        // Each poll moves the main looper's clock 100 ms, so the 500 ms fade takes at least five
        // polls, and runs the services the app asked to start, since Robolectric only records
        // them.
        AppTestSupport.waitFor("the login's answer", () -> {
            // Time passes as on a device: the form fades out and back in over 500 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AppTestSupport.runStartedServices();
            return shadowOf(from).peekNextStartedActivity() != null || AppTestSupport.loginFormShown(from);
        });
        // A refused login brings the form back without starting anything, so an empty queue of
        // started activities means refusal.
        if (shadowOf(from).peekNextStartedActivity() == null) {
            // getTextOfLatestToast gives null when no toast was shown, and that is what gets
            // printed.
            System.out.println("Login refused: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            show(activity, "login-refused");
            return;
        }
        activity = AppTestSupport.openStarted(from, HomeActivity.class).get();
        // An always-true condition makes waitFor idle the main looper once, letting Home's posted
        // work run before it is drawn.
        AppTestSupport.waitFor("home", () -> true);
        show(activity, "home");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        print(root, "");
        File picture = AppTestSupport.render(root, name);
        System.out.println(picture != null ? "Picture: " + picture.getAbsolutePath()
                : "(no picture: add -Drobolectric.graphicsMode=NATIVE)");
    }

    private static void print(View view, String indent) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A TextView's text is printed when it has any; otherwise only an EditText shows its
            // hint, in brackets, and an empty result prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : view instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level of nesting adds two spaces, so the printed indent mirrors the view tree's
            // depth.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
