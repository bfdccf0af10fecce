/*
 * Drives the app as a person would at a phone, keeping its own stack of activity controllers with
 * the request code each was started under. run() reads one command per line; execute() turns it
 * into touches, menu selections, clicks or typed text on the top activity or its dialog. After
 * each command, settle() advances the paused main looper while moving window focus, and
 * followActivities() launches the app's own newly started activities, marks another app's screen
 * as awaited, or pops finished activities and delivers their results. report() then prints the top
 * screen, any dialog, a waiting notice and any new toast.
 */
package com.fennevio.game2048;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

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
import org.robolectric.shadows.ShadowPackageManager;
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
 * line (left, right, up, down, menu ITEM, button LABEL [#N], type TEXT, account EMAIL, back,
 * shot FILE.png), printing after each what the screen shows. It plays a device with a browser and
 * the Google sign-in screen, and runs the game as a debug build is run. As on a phone, the top
 * activity has the window focus only while nothing covers it, and the command ends when the game
 * closes.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class GameConsole {
    /**
     * Controllers in launch order with the top last; requestCodes runs parallel to it, one entry
     * per controller, holding -1 where the activity was not started for a result.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private PrintStream out;
    /**
     * Text of the last toast printed; report() prints a toast only when its text differs from
     * this, so the same text shown twice in a row appears once.
     */
    private String shownToast;
    /** The request code of an activity of another app that is to answer the top one, or -1. */
    private int awaitedRequestCode = -1;
    /** The activity that has the window focus, or null. */
    private ActivityController<? extends Activity> focused;

    /**
     * Runs through JUnit so the Robolectric runner sets up the Android environment before play();
     * the exit status is 0 only if the run passed.
     */
    public static void main(String[] args) {
        System.exit(new JUnitCore().run(GameConsole.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        run(new BufferedReader(new InputStreamReader(System.in)), System.out);
    }

    /**
     * Any exception a command throws ends the run and fails the test.
     */
    void run(BufferedReader in, PrintStream out) throws Exception {
        this.out = out;
        // Setting FLAG_DEBUGGABLE makes code that checks the flag act as in a debug build.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        installBrowser();
        launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        // The loop starts from an empty line, so the first pass only prints the opening screen; it
        // stops at end of input (readLine() returns null) or once the last activity has closed.
        for (String line = ""; !stack.isEmpty() && line != null; line = in.readLine()) {
            line = line.trim();
            if (!line.isEmpty()) {
                execute(line);
            }
            if (!stack.isEmpty()) {
                report();
            }
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void execute(String line) throws Exception {
        // The first word picks the command and the rest, trimmed, is its argument: "button delete
        // #1" gives word "button" and arg "delete #1".
        String word = line.split(" ")[0];
        String arg = line.substring(word.length()).trim();
        Activity top = top();
        Dialog dialog = openDialog();
        // A direction typed while another screen is on top falls through to the help line at the
        // end.
        if (word.matches("left|right|up|down") && top instanceof MainActivity) {
            if (dialog != null) {
                out.println("? the dialog is in the way of the board");
            } else {
                View view = MainActivity.gameView;
                // Swipes from the view's centre by a third of its width in one direction, the up
                // event 100 ms after the down: for a width of 540 px, x is 270, d is 180, and
                // "left" ends at 90.
                float x = view.getWidth() / 2f, y = view.getHeight() / 2f, d = view.getWidth() / 3f;
                float toX = word.equals("left") ? x - d : word.equals("right") ? x + d : x;
                float toY = word.equals("up") ? y - d : word.equals("down") ? y + d : y;
                long now = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
            }
        } else if (word.equals("menu")) {
            // The menu is built afresh through onCreateOptionsMenu; each item whose whole title
            // equals arg, ignoring case, is selected, and with no match nothing happens and
            // nothing is printed.
            RoboMenu menu = new RoboMenu(top);
            top.onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getTitle().toString().equalsIgnoreCase(arg)) {
                    top.onOptionsItemSelected(item);
                }
            }
        } else if (word.equals("button")) {
            int n = 1;
            // An optional trailing " #N" picks the N-th match in tree order: "delete #2" gives n 2
            // and label "delete".
            if (arg.matches(".* #\\d+")) {
                n = Integer.parseInt(arg.substring(arg.lastIndexOf(" #") + 2));
                arg = arg.substring(0, arg.lastIndexOf(" #"));
            }
            List<Runnable> taps = new ArrayList<>();
            // Searches the open dialog when there is one, otherwise the top activity's window.
            findTaps(root(dialog), arg, taps, null);
            if (taps.size() >= n) {
                taps.get(n - 1).run();
            } else {
                out.println("? nothing to tap: " + arg);
            }
        } else if (word.equals("type")) {
            // Text goes to the focused field, else to the first shown EditText; with neither, the
            // command does nothing.
            View field = root(dialog).findFocus();
            if (!(field instanceof EditText)) {
                field = firstField(root(dialog));
            }
            if (field != null) {
                ((EditText) field).setText(arg);
            }
        } else if (word.equals("account") && awaitedRequestCode >= 0) {
            // The part before "@" serves as both the account id and its display name.
            String id = arg.split("@")[0];
            answer(Activity.RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, new GoogleSignInAccount(id, id, arg)));
        } else if (word.equals("back") && awaitedRequestCode >= 0) {
            answer(Activity.RESULT_CANCELED, null);
        } else if (word.equals("back")) {
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                top.onBackPressed();
            }
        } else if (word.equals("shot")) {
            shot(arg);
        } else {
            out.println("? commands: left, right, up, down, menu ITEM, button LABEL [#N], type TEXT, account EMAIL, back, shot FILE.png");
        }
        // Every command, an unknown one included, is followed by 1.2 seconds of app time and by
        // following whatever activities it started or finished.
        settle();
        followActivities();
    }

    private View root(Dialog dialog) {
        return (dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView();
    }

    /**
     * Collects, from the top, a tap for each view whose text or content description starts with
     * label and that a finger can tap: the nearest clickable view around it, or the row of a list
     * (rows out of sight included, as a finger scrolls to them).
     */
    private static void findTaps(View view, String label, List<Runnable> taps, Runnable tap) {
        // A view that is not visible hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A clickable view's own click replaces the one passed down, so each label is tapped
        // through its nearest clickable ancestor; a label with none is not collected.
        if (view.isClickable()) {
            tap = view::performClick;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (tap != null && text != null && text.toString().toLowerCase().startsWith(label.toLowerCase())) {
            taps.add(tap);
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                View row = row(list, i);
                int position = i;
                // Rows are tapped through performItemClick at their position, unless a clickable
                // view inside the row overrides that.
                findTaps(row, label, taps, () -> list.performItemClick(row, position, list.getItemIdAtPosition(position)));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findTaps(((ViewGroup) view).getChildAt(i), label, taps, tap);
            }
        }
    }

    /**
     * The row at position, made by the list's adapter where it is out of sight.
     */
    private static View row(AdapterView<?> list, int position) {
        // Rows in sight are the list's children, offset by the first visible position; any other
        // gives null from getChildAt and is built by the adapter.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row != null ? row : list.getAdapter().getView(position, null, list);
    }

    private static EditText firstField(View view) {
        // Depth-first, so the first shown EditText in tree order wins.
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText field = firstField(((ViewGroup) view).getChildAt(i));
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    /**
     * Answers the top activity as the other app's activity that it started for a result would.
     */
    private void answer(int resultCode, Intent data) {
        int requestCode = awaitedRequestCode;
        // Cleared before the result is delivered, so focus can return to the top activity and a
        // second "account" or "back" is not taken as an answer.
        awaitedRequestCode = -1;
        shadowOf(top()).callOnActivityResult(requestCode, resultCode, data);
    }

    /**
     * Installs a browser, so that http and https links resolve as they do on a phone.
     */
    private static void installBrowser() {
        // A browser activity whose filter takes VIEW intents for http and https with the DEFAULT
        // and BROWSABLE categories, which is what links open with.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
    }

    /**
     * Opens the activities the app started, and returns from those that finished.
     */
    private void followActivities() throws InterruptedException {
        // Repeats until a pass changes nothing; each pass handles at most one started or one
        // finished activity.
        for (boolean changed = true; changed; ) {
            // The splash runs on a timer thread: give it the real time it takes.
            for (int waited = 0; top() instanceof SplashScreen && !top().isFinishing() && waited < 80; waited++) {
                Thread.sleep(100);
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            changed = false;
            if (stack.isEmpty()) {
                return;
            }
            Activity top = top();
            // Only peeked: the for-result record is taken off just when it matches the next
            // started intent, read from the application's queue.
            ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                int requestCode = -1;
                // filterEquals compares action, data, type, component and categories but not
                // extras, so a plain start with the same filter would take the request code.
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    requestCode = shadowOf(top).getNextStartedActivityForResult().requestCode;
                }
                out.println("activity started: " + next);
                // Only activities of the app's own package are launched here; for another app's
                // the request code is kept, and a code of -1, a plain link, leaves nothing
                // awaited.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(top.getPackageName())) {
                    // Focus is taken away before the pause, in the order a phone uses.
                    if (focused != null) {
                        focused.windowFocusChanged(false);
                        focused = null;
                    }
                    stack.get(stack.size() - 1).pause();
                    launch(next, requestCode);
                } else {
                    awaitedRequestCode = requestCode;
                }
                changed = true;
            } else if (top.isFinishing()) {
                // The two stacks are popped together to keep them the same length.
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                int requestCode = requestCodes.remove(requestCodes.size() - 1);
                done.pause().stop().destroy();
                if (stack.isEmpty()) {
                    out.println("closed: " + top.getClass().getSimpleName());
                    return;
                }
                Activity back = top();
                // The result reaches the activity below before it resumes, matching Android's
                // order of onActivityResult before onResume.
                if (requestCode >= 0) {
                    shadowOf(back).callOnActivityResult(requestCode, shadowOf(done.get()).getResultCode(),
                            shadowOf(done.get()).getResultIntent());
                }
                stack.get(stack.size() - 1).resume();
                out.println("back to: " + top().getClass().getSimpleName());
                changed = true;
            }
            settle();
        }
    }

    /**
     * Lets 1.2 seconds of the app's time pass, the window focus following what covers the top
     * activity as it changes.
     */
    private void settle() {
        // Twelve steps of 100 ms give the 1.2 seconds, with focus checked before each step and
        // once more after the last.
        for (int step = 0; step < 12; step++) {
            focus();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        focus();
    }

    /**
     * Gives the window focus to the top activity while nothing covers it: no other app's screen,
     * no dialog of its own. A covered or paused activity has none, as on a phone.
     */
    private void focus() {
        // No activity gets focus while the stack is empty, another app's answer is awaited, or a
        // dialog of the top activity is open.
        ActivityController<? extends Activity> shown = stack.isEmpty() || awaitedRequestCode >= 0 || openDialog() != null
                ? null : stack.get(stack.size() - 1);
        if (shown != focused) {
            // An activity already popped from the stack is not told that it lost focus.
            if (focused != null && stack.contains(focused)) {
                focused.windowFocusChanged(false);
            }
            if (shown != null) {
                shown.windowFocusChanged(true);
            }
            focused = shown;
        }
    }

    private void launch(Intent intent, int requestCode) throws InterruptedException {
        ActivityController<? extends Activity> controller;
        try {
            // Only intents with an explicit component can be launched; the class named there is
            // loaded by name.
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Pushed before setup, so that top() and openDialog() during the settle and the nested
        // followActivities() see the new activity; a start made during setup launches recursively
        // from here.
        stack.add(controller);
        requestCodes.add(requestCode);
        controller.setup();
        settle();
        followActivities();
    }

    private Dialog openDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest dialog first; the context is unwrapped through ContextWrappers to the owning
        // activity, and only a showing dialog of the top activity counts.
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
            // Each cell is right-aligned in six characters, with "." for an empty one.
            for (int row = 0; row < board.size; row++) {
                StringBuilder line = new StringBuilder();
                for (int col = 0; col < board.size; col++) {
                    Tile tile = board.grid.getCell(row, col);
                    line.append(String.format("%6s", tile == null ? "." : String.valueOf(tile.getValue())));
                }
                out.println(line);
            }
            out.println("score: " + board.score + "  best: " + board.highScore);
            // An orientation line is printed only once one has been requested; values other than
            // portrait and landscape print as their number.
            if (top.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                out.println("orientation: " + (top.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        ? "portrait" : top.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        ? "landscape" : String.valueOf(top.getRequestedOrientation())));
            }
        } else {
            List<String> texts = new ArrayList<>();
            collectTexts(top.getWindow().getDecorView(), texts);
            out.println("shows: " + texts);
        }
        if (awaitedRequestCode >= 0) {
            out.println("waiting for the other app's answer (account EMAIL, or back)");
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
        // Updated on every report, even when nothing was printed, so the same toast is never
        // reported twice.
        shownToast = toast;
        out.flush();
    }

    /**
     * The shown texts, buttons marked, a list's rows each as a list of its own (rows out of sight
     * included).
     */
    private static void collectTexts(View view, List<String> texts) {
        // Invisible views and their subtrees are skipped, as in findTaps.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText()
                : view instanceof ImageButton ? view.getContentDescription() : null;
        // Checkable views show [x] or [ ] whether or not they have text, and take this branch
        // before the button marking below.
        if (view instanceof Checkable) {
            texts.add((((Checkable) view).isChecked() ? "[x] " : "[ ] ") + (text == null ? "" : text));
        } else if (text != null && text.length() > 0) {
            texts.add((view instanceof Button || view instanceof ImageButton ? "button " : "") + text);
        }
        if (view instanceof AdapterView) {
            // Each row, whether in sight or built by the adapter, is printed as a nested list, so
            // "row [Orientation lock, Portrait]" is one row.
            for (int i = 0; i < ((AdapterView<?>) view).getCount(); i++) {
                List<String> row = new ArrayList<>();
                collectTexts(row((AdapterView<?>) view, i), row);
                texts.add("row " + row);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void shot(String file) throws Exception {
        View decor = top().getWindow().getDecorView();
        // At least 1 by 1, since createBitmap does not take a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = openDialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            // A dialog has a window of its own, so it is drawn separately, centred over the
            // activity's picture.
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("wrote " + file);
    }
}
