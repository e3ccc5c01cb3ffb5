package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start here: Robolectric is its host. Launches the manifest's launcher activity (or the
 * activity and intent data given as arguments), follows the screens it opens, prints the texts
 * that the screen shows from top to bottom and writes a PNG screenshot under target/.
 * Run by start.sh; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("start.activity", args[0]);
        if (args.length > 1) System.setProperty("start.data", args[1]);
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(f -> {
            System.err.println(f.getMessage());
            System.err.println(f.getTrace());
        });
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The account server is the stand-in stubs/java/stubs/AccountServer on loopback, unless
        // ORBIT_API_BASE_URL (property or environment) already names one. It answers unpaid.
        String apiBase = System.getProperty("ORBIT_API_BASE_URL", System.getenv("ORBIT_API_BASE_URL"));
        if (apiBase == null || apiBase.trim().isEmpty()) {
            stubs.AccountServer accountServer = stubs.AccountServer.start();
            System.setProperty("ORBIT_API_BASE_URL", accountServer.baseUrl());
            System.out.println("== account server (stand-in): " + accountServer.baseUrl());
        }
        RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers", "w400dp-h800dp"));
        String pkg = "br.com.lorvevo.m3uplayer";
        String name = System.getProperty("start.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(pkg);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setComponent(new ComponentName(pkg, name.contains(".") ? name : pkg + "." + name));
        }
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) intent.setData(Uri.parse(data));

        Activity activity = launch(intent);
        // Screens that the app opens by itself on start come to the front, as on a device.
        for (int hop = 0; hop < 4; hop++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(pkg)) {
                break;
            }
            activity = launch(next);
        }
        System.out.println("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View shot = root;
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            shot = dialog.getWindow().getDecorView();
            printTexts(shot);
        }
        File out = new File("target/screenshot.png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        root.draw(canvas);
        if (shot != root) {
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((root.getWidth() - shot.getWidth()) / 2f,
                    (root.getHeight() - shot.getHeight()) / 2f);
            shot.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== screenshot: " + out.getAbsolutePath());
    }

    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller.get();
    }

    /** Lets the app's background work and posted UI work run for a few seconds. */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + Long.getLong("start.settleMs", 3000L);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static void printTexts(View root) {
        List<int[]> places = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        collect(root, places, texts);
        Integer[] order = new Integer[texts.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        java.util.Arrays.sort(order, (a, b) -> places.get(a)[1] != places.get(b)[1]
                ? Integer.compare(places.get(a)[1], places.get(b)[1])
                : Integer.compare(places.get(a)[0], places.get(b)[0]));
        for (Integer i : order) System.out.println(texts.get(i));
    }

    private static void collect(View view, List<int[]> places, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText();
            String line = shown == null ? "" : shown.toString().trim();
            if (line.isEmpty() && view instanceof EditText && text.getHint() != null) {
                line = "[" + text.getHint() + "]";
            }
            if (!line.isEmpty()) {
                int[] at = new int[2];
                view.getLocationOnScreen(at);
                places.add(at);
                texts.add(line.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), places, texts);
        }
    }
}
