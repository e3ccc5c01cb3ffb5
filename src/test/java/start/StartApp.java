package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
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

import support.Loop;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start here: Robolectric is its host. Launches the manifest's launcher activity (or the
 * activity and intent data given as arguments), follows the screens it opens, runs the steps given
 * after them (a user's clicks, typing and keys), prints the texts that the screen shows from top
 * to bottom and writes a PNG screenshot under target/.
 * Run by start.sh; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final String PKG = "br.com.lorvevo.m3uplayer";
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private static stubs.AccountServer accountServer;

    public static void main(String[] args) {
        if (args.length > 0 && !args[0].equals("-")) System.setProperty("start.activity", args[0]);
        if (args.length > 1 && !args[1].equals("-")) System.setProperty("start.data", args[1]);
        if (args.length > 2) {
            System.setProperty("start.steps", String.join("\u0001", Arrays.copyOfRange(args, 2, args.length)));
        }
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
            accountServer = stubs.AccountServer.start();
            System.setProperty("ORBIT_API_BASE_URL", accountServer.baseUrl());
            System.out.println("== account server (stand-in): " + accountServer.baseUrl());
        }
        String qualifiers = System.getProperty("start.qualifiers", "w400dp-h800dp");
        RuntimeEnvironment.setQualifiers(qualifiers);
        if (qualifiers.contains("television")) {
            // A TV: leanback, no touchscreen.
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
            shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        }
        String name = System.getProperty("start.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(PKG);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setComponent(new ComponentName(PKG, name.contains(".") ? name : PKG + "." + name));
        }
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        launch(intent);
        followStarted();
        String steps = System.getProperty("start.steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\u0001")) {
            System.out.println("== step " + step);
            perform(step);
            settle(Long.getLong("start.stepMs", 1500L));
            followStarted();
        }
        show();
        screenshot(new File("target/screenshot.png"));
    }

    /** Screens that the app opens come to the front, as on a device; finished ones leave. */
    private static void followStarted() throws Exception {
        for (int hop = 0; hop < 4; hop++) {
            Activity top = top();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next == null) break;
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(PKG)) {
                System.out.println("== started outside the app: " + next);
                continue;
            }
            launch(next);
        }
        while (screens.size() > 1 && top().isFinishing()) {
            screens.remove(screens.size() - 1).pause().stop().destroy();
            screens.get(screens.size() - 1).restart().resume();
            settle(Long.getLong("start.stepMs", 1500L));
        }
    }

    private static Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    private static View topRoot() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    /** One step: click:TEXT, long:TEXT, type:HINT=VALUE, key:NAME (BACK, ENTER, DPAD_DOWN...), wait:MS, show. */
    private static void perform(String step) throws Exception {
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (accountServer != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{code:([^}]*)}").matcher(arg);
            if (m.find()) arg = m.replaceAll(accountServer.lastCode(m.group(1)));
        }
        View root = topRoot();
        switch (verb) {
            case "click":
            case "long": {
                // TEXT#n picks the n-th view that shows TEXT, top to bottom in the tree.
                int nth = arg.matches(".*#\\d+") ? Integer.parseInt(arg.substring(arg.lastIndexOf('#') + 1)) : 1;
                if (arg.matches(".*#\\d+")) arg = arg.substring(0, arg.lastIndexOf('#'));
                List<View> found = new ArrayList<>();
                find(root, arg, found);
                if (found.size() < nth) throw new AssertionError("nothing shows \"" + arg + "\"");
                View view = found.get(nth - 1);
                boolean click = verb.equals("click");
                for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                    if (click && v.getParent() instanceof AdapterView && !(v.getParent() instanceof Spinner)) {
                        AdapterView<?> list = (AdapterView<?>) v.getParent();
                        int position = list.getPositionForView(v);
                        list.performItemClick(v, position, list.getItemIdAtPosition(position));
                        return;
                    }
                    if (click ? v.isClickable() : v.isLongClickable()) {
                        if (click) v.performClick(); else v.performLongClick();
                        return;
                    }
                }
                throw new AssertionError("\"" + arg + "\" cannot be clicked");
            }
            case "type": {
                String hint = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : "";
                EditText field = findField(root, hint);
                if (field == null) throw new AssertionError("no field " + hint);
                field.requestFocus();
                field.setText(arg.substring(arg.indexOf('=') + 1));
                return;
            }
            case "key": {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
                View focused = root.findFocus();
                View target = focused != null ? focused : root;
                Activity top = top();
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent event = new KeyEvent(action, code);
                    if (root == top.getWindow().getDecorView()) top.dispatchKeyEvent(event);
                    else target.dispatchKeyEvent(event);
                }
                return;
            }
            case "wait":
                Loop.run(Long.parseLong(arg));
                return;
            case "show":
                show();
                return;
            default:
                throw new AssertionError("unknown step " + step);
        }
    }

    private static void find(View view, String text, List<View> found) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)
                || view.getContentDescription() != null && view.getContentDescription().toString().contains(text)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), text, found);
        }
    }

    private static EditText findField(View view, String hint) {
        if (!view.isShown()) return null;
        if (view instanceof EditText && (hint.isEmpty() || String.valueOf(((EditText) view).getHint()).contains(hint))) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findField(group.getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void show() {
        Activity top = top();
        System.out.println("== " + top.getClass().getSimpleName());
        printTexts(top.getWindow().getDecorView());
        View root = topRoot();
        if (root != top.getWindow().getDecorView()) {
            System.out.println("== dialog");
            printTexts(root);
        }
    }

    private static void screenshot(File out) throws Exception {
        View root = top().getWindow().getDecorView();
        View shot = topRoot();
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

    private static void launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, intent).setup();
        if (!screens.isEmpty()) screens.get(screens.size() - 1).pause().stop();
        screens.add(controller);
        settle(Long.getLong("start.settleMs", 3000L));
    }

    /** Lets the app's background work and posted UI work run for a few seconds. */
    private static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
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
