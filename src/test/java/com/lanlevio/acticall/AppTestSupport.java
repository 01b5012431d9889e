package com.lanlevio.acticall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.manager.network.WebRequest;
import com.lanlevio.acticall.ui.activities.HomeActivity;
import com.lanlevio.acticall.ui.activities.LoginActivity;
import com.parse.ParseReset;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * What the tests share: the stub server (started once per JVM, the app pointed at it), the reset
 * of the app's process-wide singletons between tests (a device starts a new process, Robolectric
 * a new Application in the same JVM), waiting for the app's background work, and the part of the
 * Android system that Robolectric only records (services and activities started by the app).
 */
public final class AppTestSupport {

    private static StubServer sServer;

    private AppTestSupport() {
    }

    /** The stub server with the data of stubs/, started once, this JVM's proxy pointed at it. */
    public static synchronized StubServer server() throws Exception {
        if (sServer == null) {
            sServer = StubServer.start(Paths.get("stubs", "data.txt"));
            sServer.useFromThisJvm();
        }
        return sServer;
    }

    /** Forgets this test's process-wide singletons; call in each test's @After. */
    public static void resetApp() throws Exception {
        setStatic(DataManager.class, "sInstance", null);
        WebRequest.getGlobalCookies().clear();
        ParseReset.reset();
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, while the app's threads work; 20 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Plays the system: runs the services the app started (onCreate, onStartCommand), in order. */
    public static void runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types the login and password into the login form and presses "Connexion". */
    public static void submit(Activity form, String login, String password) {
        ((EditText) form.findViewById(R.id.connexion_login_edittext)).setText(login);
        ((EditText) form.findViewById(R.id.connexion_password_edittext)).setText(password);
        form.findViewById(R.id.connexion_valider).performClick();
    }

    /** The login form is back after an answer: visible, the progress view gone. */
    public static boolean loginFormShown(Activity form) {
        return form.findViewById(R.id.connexion_container_login).getVisibility() == View.VISIBLE
                && form.findViewById(R.id.connexion_progress_view).getVisibility() == View.GONE;
    }

    /** Logs in through the login form as a person would, playing the system until Home is started. */
    public static LoginActivity logIn(String login, String password) throws Exception {
        server();
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(form, login, password);
        waitFor("the synchronisation", () -> {
            runStartedServices();
            return shadowOf(form).peekNextStartedActivity() != null;
        });
        return form;
    }

    /** Logs in and opens the Home screen that the login started. */
    public static HomeActivity openHome(String login, String password) throws Exception {
        return openStarted(logIn(login, password), HomeActivity.class).get();
    }

    /** The page of Home's main pager at the given position (FragmentPagerAdapter's tag). */
    public static Fragment homePage(HomeActivity home, int position) {
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.home_content_pager + ":" + position);
    }

    /** Plays the system: opens the activity that the given one started last, up to resumed. */
    public static <T extends Activity> ActivityController<T> openStarted(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The text of the TextView with this id in the activity. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with this id under the view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Today plus delta days, in the pattern and the device locale, as the app formats dates. */
    public static String day(int delta, String pattern) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, delta);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(cal.getTime());
    }

    /**
     * Draws the view to target/screens/name.png, for a person to look at, when the run has
     * -Drobolectric.graphicsMode=NATIVE; null otherwise (the test run keeps the default mode).
     */
    public static File render(View view, String name) throws Exception {
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            return null;
        }
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
