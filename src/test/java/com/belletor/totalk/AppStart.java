/*
 * Runs the real app start to take screenshots against a server already running at the given
 * address. It first sets the server address and, when given, a remembered account in AppSettings.
 * It then creates and binds the service, launches the activity the manifest names as launcher, and
 * draws it to target/login.png. With an account, it waits for the app to start ChannelActivity,
 * lets two seconds of server state and animation pass, and draws that screen to
 * target/channel.png.
 */
package com.belletor.totalk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.belletor.pttlib.service.InterpttService;
import com.belletor.totalk.app.ChannelActivity;
import com.belletor.totalk.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app as Android does (MainApp, then the launcher activity) against a running server,
 * and saves what the screens show: target/login.png, and with -Duser/-Dpassword (saved as the
 * app's account, which then logs in by itself) target/channel.png. Runs only when named:
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dserver=127.0.0.1:64738 -Duser=ID -Dpassword=PWD
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication(); // MainApp, made from the manifest
        AppSettings settings = AppSettings.getInstance(app);
        settings.setServerAddress(System.getProperty("server", "127.0.0.1:64738"));
        String user = System.getProperty("user");
        String password = System.getProperty("password");
        if (user != null && password != null) {
            settings.setUsername(user);
            settings.setPassword(password);
            // Remembering the password lets the app log in by itself at launch.
            settings.setRememberPassword(true);
        }
        // Created before the launcher activity, so that the activity's bind finds this service.
        InterpttService service = AppTestBase.createService(app);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity that answers the launcher intent, found the same way the system
        // finds it.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        Activity login = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        save(login, "target/login.png");

        if (user != null && password != null) {
            // Allows up to 10 s for the auto-login to start ChannelActivity; a null result fails
            // below.
            Intent channel = AppTestBase.waitForStart(ChannelActivity.class, 10000);
            assertNotNull("not logged in", channel);
            Activity screen = Robolectric.buildActivity(ChannelActivity.class, channel).setup().get();
            // 100 rounds of 20 ms on both the Looper clock and the wall clock, 2 s in all.
            for (int i = 0; i < 100; i++) { // the server's state arrives, animations run their time
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            save(screen, "target/channel.png");
        }
        service.onDestroy();
    }

    private static void save(Activity activity, String file) throws Exception {
        View view = activity.getWindow().getDecorView();
        // a frame drawn now, as the display draws it: animations (e.g. the tab indicator) at their time
        ReflectionHelpers.setField(ReflectionHelpers.getField(view, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        // The bitmap takes the decor view's laid-out size, which follows the w360dp-h640dp-xhdpi
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // try-with-resources closes the file even when compress throws.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
