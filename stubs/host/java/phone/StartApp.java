/*
 * The start command's host program: it plays the phone (Robolectric) and the stand-ins of stubs/,
 * then starts the manifest's launcher activity with the app's Application, prints the text of the
 * visible screen and saves a picture of the window as target/screen.png.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.activity.SplashActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StoreServer.start(); // market helper: the store and update servers' stand-in, through the proxy setting
        RobotApps.installSamples(RuntimeEnvironment.getApplication()); // other installed robot apps, for the grid
        Robots.store(Robots.paired("Albert")); // a robot paired and named on an earlier run
        for (String name : Robots.NAMES) {
            if (!name.equals("Albert")) {
                Robots.offer(name); // the other kinds of robot, in range for a scan
            }
        }
        IdleApps.install(RuntimeEnvironment.getApplication(), "roboid.intent.category.ALL"); // an app with an idle action
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY); // the phone's contacts
        PhoneLine.install(RuntimeEnvironment.getApplication()); // the phone's calls, for call blocking
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = started.get();
        SmartApplication app = (SmartApplication) main.getApplication();
        // The splash screen covers MainActivity while the robot connects, then MainActivity is back.
        ActivityController<SplashActivity> splash = Robots.follow(SplashActivity.class);
        started.pause();
        ViewGroup page = (ViewGroup) main.getLocalActivityManager().getActivity("contents").findViewById(R.id.workspace);
        Robots.runUntil(() -> splash.get().isFinishing() && app.getRobotStateReceiver().getState() == 2
                && ((ViewGroup) page.getChildAt(0)).getChildCount() > 0);
        started.resume();
        ShadowLooper.idleMainLooper();
        View window = main.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        visibleText(window, text);
        System.out.println("Screen of " + main.getClass().getName() + ":\n" + text);
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void visibleText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleText(group.getChildAt(i), text);
            }
        }
    }
}
