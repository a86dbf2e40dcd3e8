/*
 * Starts the app under Robolectric the way a launcher would and steps its main looper in 100 ms
 * slices, keeping a stack of the app's own activities as they are started and finished. When the
 * time runs out, the views of the top activity are printed depth-first and drawn to a PNG. If a
 * dialog is showing, its views are printed as well and it becomes the drawn window. Device.setUp
 * runs first, so the device setup is in place before the launcher activity is created.
 */
package sydalix.michele.yesno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start command (mvn test -Dtest=AppLauncher -Dstart.seconds=N): launches the app's launcher activity under Robolectric, runs the main looper
 * for start.seconds of app time (starting the activities that the app starts), then prints the
 * activity in front and its visible texts, buttons and checkboxes, and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Device.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent names the app's launcher activity, whose class start then loads.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Deque<Activity> stack = new ArrayDeque<Activity>();
        stack.push(start(launch));

        // The default of 6 seconds gives 60 steps of 100 ms.
        long seconds = Long.parseLong(System.getProperty("start.seconds", "6"));
        for (long t = 0; t < seconds * 10; t++) {
            Device.run(100);
            Intent next;
            // Robolectric does not start activities on its own: each started intent is taken off
            // the queue and built here, in order. Intents for other packages are only reported.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // An intent with a null component counts as outside the app.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    stack.push(start(next));
                } else {
                    System.out.println("Started outside the app: " + next);
                }
            }
            // Finished activities are dropped from the top only, and the first one always stays,
            // so there is always an activity to show.
            while (stack.size() > 1 && stack.peek().isFinishing()) {
                stack.pop();
            }
        }

        Activity front = stack.peek();
        System.out.println("In front: " + front.getClass().getName());
        View window = front.getWindow().getDecorView();
        print(window);
        // Only the most recent dialog is looked at; if it is showing, its window replaces the
        // activity's as the screenshot.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog in front:");
            window = dialog.getWindow().getDecorView();
            print(window);
        }
        // createBitmap rejects a width or height of 0, so a window that was never laid out still
        // gets a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // A relative path, so the file is written under the working directory's target folder,
        // which must exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static Activity start(Intent intent) throws Exception {
        // The component's class name is loaded and must name an Activity subclass, or asSubclass
        // throws ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached and laid out.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // CheckBox is tested first because it is also a TextView. A TextView with empty text falls
        // through to the clickable check, which lists it by content description.
        if (view instanceof CheckBox) {
            System.out.println("  [" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + ((CheckBox) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        // Children are visited in index order, so the output follows the layout's order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
