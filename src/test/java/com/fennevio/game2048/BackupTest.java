/*
 * Tests the cloud backup flow under Robolectric. The game's cloud backup menu item starts
 * SignInActivity for a result, and a Google sign-in answer there signs the account into
 * FirebaseAuth and reports back, after which the game starts BackupActivity. Backups are written
 * as numbered slots of one document per uid in the Firestore "games" collection, and can be
 * restored into the running game or deleted. The helpers below open the activities, make backups
 * and press list rows, so each test reads as a series of user actions.
 */
package com.fennevio.game2048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

public class BackupTest extends GameTestBase {
    /**
     * Counter behind signIn(): it is incremented before use, so the first uid made is user-1, the
     * next user-2, and so on.
     */
    private static int users;

    /**
     * Runs SignInActivity through its whole lifecycle and clicks its sign-in button; the tests
     * then take the Google sign-in intent that the click started for a result from the shadow.
     */
    private SignInActivity openSignIn() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        activity.findViewById(R.id.sign_in_button).performClick();
        return activity;
    }

    @Test
    public void signInReturnsLoggedAndTheGameOpensTheBackup() {
        MainActivity game = startGame();
        shadowOf(game).getNextStartedActivity();
        shadowOf(game).clickMenuItem(R.id.menu_cloud_backup);
        ShadowActivity.IntentForResult toSignIn = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), toSignIn.intent.getComponent().getClassName());

        SignInActivity signIn = openSignIn();
        ShadowActivity.IntentForResult google = shadowOf(signIn).getNextStartedActivityForResult();
        // The Google screen must be started under request code 1000, and its answer is fed back
        // under that same intent.
        assertEquals(1000, google.requestCode);
        // The account's id is what must become the Firebase uid checked below.
        shadowOf(signIn).receiveResult(google.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ACCOUNT, new GoogleSignInAccount("g-42", "Bea", "bea@mail.example")));
        idle();
        assertTrue(signIn.isFinishing());
        // SignInActivity must finish with result code 102 and a LOGGED extra set to true; the game
        // is handed exactly this answer further down.
        assertEquals(102, shadowOf(signIn).getResultCode());
        assertTrue(shadowOf(signIn).getResultIntent().getBooleanExtra("LOGGED", false));
        assertEquals("g-42", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("bea@mail.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());

        // Given code 102 under the intent it started SignInActivity with, the game must go on to
        // start BackupActivity.
        shadowOf(game).receiveResult(toSignIn.intent, 102, shadowOf(signIn).getResultIntent());
        assertEquals(BackupActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledSignInShowsToastAndStays() {
        SignInActivity signIn = openSignIn();
        ShadowActivity.IntentForResult google = shadowOf(signIn).getNextStartedActivityForResult();
        // A cancelled answer carries no data: the activity must stay open, show a toast and leave
        // no current user.
        shadowOf(signIn).receiveResult(google.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Authentication failed.", latestToast());
        assertFalse(signIn.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /**
     * Signs in a fresh uid through the base class's signIn(String) and returns it, so each test
     * works on a Firestore document of its own.
     */
    private String signIn() {
        String uid = "user-" + (++users);
        signIn(uid);
        return uid;
    }

    /**
     * Idles after setup so the work BackupActivity starts on creation has run before the test
     * reads the document or the header.
     */
    private BackupActivity openBackup() {
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Idles after the click so the write and the list refresh land before the caller checks them.
     */
    private void backup(BackupActivity activity, String description) {
        activity.descriptionInput.setText(description);
        activity.findViewById(R.id.btn_backup).performClick();
        idle();
    }

    /**
     * Task.getResult() throws unless the task has already completed, so this relies on the read
     * having finished by the time it returns.
     */
    private Map<String, Object> document(String uid) {
        return FirebaseFirestore.getInstance().collection("games").document(uid).get().getResult().getData();
    }

    /**
     * The row view is built by the adapter rather than taken from the list's children, and the
     * dialog the button opens is confirmed with its positive button.
     */
    private void pressInRow(BackupActivity activity, int position, int button) {
        View row = activity.backupList.getAdapter().getView(position, null, activity.backupList);
        row.findViewById(button).performClick();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void backupGoesIntoTheFirstFreeSlot() {
        String uid = signIn();
        startGame();
        // A 2 sits at row 0, column 0 and an 8 at row 3, column 3; the slot key "3 3" with value 8
        // checked below comes from this board.
        setBoard(MainActivity.gameView.board, new int[][]{{2, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 8}});
        MainActivity.gameView.board.save();
        BackupActivity activity = openBackup();
        // Opening the activity alone must already have created the user's document holding its
        // uid.
        assertEquals(uid, document(uid).get("uid"));
        assertEquals("There are no backups yet.", activity.headerTitle.getText().toString());
        backup(activity, "first");
        // A blank description still makes a backup, in slot 2: Firestore keeps no "ds" for it,
        // while the list shows "(no description)".
        backup(activity, "  ");
        Map<String, Object> slot = (Map<String, Object>) document(uid).get("sl1");
        assertEquals("first", slot.get("ds"));
        // Firestore hands whole numbers back as Long, hence 8L.
        assertEquals(8L, slot.get("3 3"));
        assertNull(((Map<String, Object>) document(uid).get("sl2")).get("ds"));
        assertEquals(2, activity.backupList.getAdapter().getCount());
        assertEquals("(no description)", activity.backups.get(1).description);
        assertEquals("Backup done.", latestToast());
    }

    @Test
    public void restoreBringsTheSlotBackIntoTheGame() {
        signIn();
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        setBoard(MainActivity.gameView.board, new int[][]{{0, 0, 0, 0}, {0, 32, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        game.pause();
        BackupActivity activity = openBackup();
        backup(activity, "mine");
        // Tile size 5 is set after the backup was made; the restored board must still have the
        // backup's size of 4.
        putPref("pref_tile_size", "5");
        // Taken with no best score and no undo; since then the game has had both.
        PreferenceHelper.setLong("high score temp", 64);
        PreferenceHelper.setBoolean("can undo", true);
        // Restoring must finish BackupActivity; after resume the game shows only the 32, leaving
        // 15 of 16 cells empty, keeps the best score of 64 and turns undo off.
        pressInRow(activity, 0, R.id.btnRestore);
        assertTrue(activity.isFinishing());
        game.resume();
        idle();
        assertEquals(4, MainActivity.gameView.board.size);
        assertArrayEquals(new int[]{0, 32, 0, 0}, row(MainActivity.gameView.board, 1));
        assertEquals(15, MainActivity.gameView.board.grid.getEmptyPositions().size());
        assertEquals(64, MainActivity.gameView.board.highScore);
        assertFalse(MainActivity.gameView.board.canUndo);
    }

    @Test
    public void deleteClearsTheSlot() {
        String uid = signIn();
        BackupActivity activity = openBackup();
        backup(activity, "one");
        backup(activity, "two");
        // Deletes the second row; its key sl2 must then be gone from the document altogether, not
        // just emptied.
        pressInRow(activity, 1, R.id.btnDelete);
        assertFalse(document(uid).containsKey("sl2"));
        assertEquals(1, activity.backupList.getAdapter().getCount());
        assertEquals("one", activity.backups.get(0).description);
    }

    @Test
    public void fullSlotsAndMissingNetworkShowToasts() {
        String uid = signIn();
        BackupActivity activity = openBackup();
        // Five backups fill sl1 to sl5; the sixth is refused with a toast and writes no sl6.
        for (int i = 0; i < 5; i++) {
            backup(activity, "slot " + i);
        }
        backup(activity, "one more");
        assertEquals("All backup slots are full. Delete a backup first.", latestToast());
        assertFalse(document(uid).containsKey("sl6"));

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, just opening BackupActivity must show the toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openBackup();
        assertEquals("No network available.", latestToast());
    }
}
