package com.fennevio.game2048;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: opens MainActivity under Robolectric and plays it from typed commands, one a
 * line (left, right, up, down, menu ITEM, button LABEL, back, shot FILE.png), printing after each
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class GameConsole {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private PrintStream out;
    private String shownToast;

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(GameConsole.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        run(new BufferedReader(new InputStreamReader(System.in)), System.out);
    }

    void run(BufferedReader in, PrintStream out) throws Exception {
        this.out = out;
        launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        report();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (!line.isEmpty()) {
                execute(line);
                report();
            }
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void execute(String line) throws Exception {
        String word = line.split(" ")[0];
        String arg = line.substring(word.length()).trim();
        Activity top = top();
        Dialog dialog = openDialog();
        if (word.matches("left|right|up|down") && top instanceof MainActivity) {
            View view = MainActivity.gameView;
            float x = view.getWidth() / 2f, y = view.getHeight() / 2f, d = view.getWidth() / 3f;
            float toX = word.equals("left") ? x - d : word.equals("right") ? x + d : x;
            float toY = word.equals("up") ? y - d : word.equals("down") ? y + d : y;
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        } else if (word.equals("menu")) {
            RoboMenu menu = new RoboMenu(top);
            top.onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getTitle().toString().equalsIgnoreCase(arg)) {
                    top.onOptionsItemSelected(item);
                }
            }
        } else if (word.equals("button") && dialog == null && top instanceof PreferenceActivity) {
            Preference preference = findPreference(((PreferenceFragment) top.getFragmentManager()
                    .findFragmentById(android.R.id.content)).getPreferenceScreen(), arg);
            if (preference != null && preference.getOnPreferenceClickListener() != null) {
                preference.getOnPreferenceClickListener().onPreferenceClick(preference);
            }
        } else if (word.equals("button")) {
            View view = find((dialog != null ? dialog.getWindow() : top.getWindow()).getDecorView(), arg);
            if (view != null) {
                view.performClick();
            }
        } else if (word.equals("back")) {
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                top.onBackPressed();
            }
        } else if (word.equals("shot")) {
            shot(arg);
        } else {
            out.println("? commands: left, right, up, down, menu ITEM, button LABEL, back, shot FILE.png");
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        followActivities();
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().toLowerCase().startsWith(label.toLowerCase())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Preference findPreference(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (String.valueOf(preference.getTitle()).toLowerCase().startsWith(title.toLowerCase())) {
                return preference;
            }
            if (preference instanceof PreferenceGroup && findPreference((PreferenceGroup) preference, title) != null) {
                return findPreference((PreferenceGroup) preference, title);
            }
        }
        return null;
    }

    /**
     * Opens the activities the app started, and returns from those that finished.
     */
    private void followActivities() throws InterruptedException {
        for (boolean changed = true; changed; ) {
            // The splash runs on a timer thread: give it the real time it takes.
            for (int waited = 0; top() instanceof SplashScreen && !top().isFinishing() && waited < 80; waited++) {
                Thread.sleep(100);
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            changed = false;
            Activity top = top();
            ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                int requestCode = -1;
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    requestCode = shadowOf(top).getNextStartedActivityForResult().requestCode;
                }
                out.println("activity started: " + next);
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(top.getPackageName())) {
                    stack.get(stack.size() - 1).pause();
                    launch(next, requestCode);
                }
                changed = true;
            } else if (top.isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                int requestCode = requestCodes.remove(requestCodes.size() - 1);
                done.pause().stop().destroy();
                Activity back = top();
                if (requestCode >= 0) {
                    shadowOf(back).callOnActivityResult(requestCode, shadowOf(done.get()).getResultCode(),
                            shadowOf(done.get()).getResultIntent());
                }
                stack.get(stack.size() - 1).resume().windowFocusChanged(true);
                out.println("back to: " + top().getClass().getSimpleName());
                changed = true;
            }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        }
    }

    private void launch(Intent intent, int requestCode) throws InterruptedException {
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(controller);
        requestCodes.add(requestCode);
        controller.setup().windowFocusChanged(true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        followActivities();
    }

    private Dialog openDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context context = dialogs.get(i).getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && context == top()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private void report() {
        Activity top = top();
        out.println("screen: " + top.getClass().getSimpleName());
        if (top instanceof MainActivity) {
            GameLogic board = MainActivity.gameView.board;
            for (int row = 0; row < board.size; row++) {
                StringBuilder line = new StringBuilder();
                for (int col = 0; col < board.size; col++) {
                    Tile tile = board.grid.getCell(row, col);
                    line.append(String.format("%6s", tile == null ? "." : String.valueOf(tile.getValue())));
                }
                out.println(line);
            }
            out.println("score: " + board.score + "  best: " + board.highScore);
        }
        Dialog dialog = openDialog();
        if (dialog != null) {
            List<String> texts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            out.println("dialog: " + texts);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(shownToast)) {
            out.println("toast: " + toast);
        }
        shownToast = toast;
        out.flush();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add((view instanceof Button ? "button " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void shot(String file) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = openDialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("wrote " + file);
    }
}
