/*
 * The start command (README): starts the stand-in servers, launches Splash under Robolectric as the
 * launcher does, follows the activity it starts into Main and prints what each screen shows, with a
 * PNG screenshot of each in target/screens where Robolectric's native graphics runs. Not a test:
 * run it with  mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvimex.canlitv.activity.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Builds each activity, then idles the main looper in 100 ms steps, up to 100 times (about ten
 * seconds), until that activity starts another. It prints the activity's visible non-empty texts
 * and tries a screenshot, whose failure is only printed, then builds the started activity from its
 * intent. It stops when none starts or the intent names no component.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        StubServers.start();
        Activity activity = Robolectric.buildActivity(Splash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        while (activity != null)
        {
            Intent next = null;
            for (int i = 0; i < 100 && next == null; i++)
            {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                next = shadowOf(activity).getNextStartedActivity();
            }
            show(activity);
            if (next == null || next.getComponent() == null) break;
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
    }

    private static void show(Activity activity) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root, "  ");
        try
        {
            File dir = new File("target/screens");
            dir.mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            File file = new File(dir, activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + file);
        }
        catch (Throwable e)
        {
            System.out.println("  (no screenshot: " + e + ")");
        }
    }

    private static void print(View view, String indent)
    {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
