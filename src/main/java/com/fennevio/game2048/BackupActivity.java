/*
 * Lists, creates, restores and deletes cloud backups of the game's saved state for the signed-in
 * user. The backups live in one Firestore document per user in the "games" collection, in numbered
 * fields "sl1", "sl2" and so on. onResume shows the progress dialog and calls loadBackups, which
 * caches the document's fields in backupData (creating the document on first use) and rebuilds the
 * list. A backup copies board, undo and score values from the default shared preferences into the
 * first empty slot. A restore writes a cached slot back into those preferences and closes the
 * activity. Each Firestore write reloads the document when it completes, and that reload's handler
 * hides the progress dialog.
 */
package com.fennevio.game2048;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BackupActivity extends AppCompatActivity implements View.OnClickListener {
    TextView headerTitle;
    View backupLayout;
    ListView backupList;
    /**
     * Rows shown by the list view. populateList clears and refills this same list, and each
     * adapter it creates holds a reference to it.
     */
    List<BackupEntry> backups;
    
    /**
     * One listed slot. slot is the 1-based number used in the field name "sl"+slot, description is
     * the saved text or a fallback, and date is null when the backup has no "db" time.
     */
    class BackupEntry {
        int slot;
        String description;
        Date date;
        public BackupEntry(int slot, String description, Date date) {
            this.slot = slot;
            this.description = description;
            this.date = date;
        }
    }
    EditText descriptionInput;
    ProgressDialog progressDialog;
    /**
     * Fields of the user document as last read, keyed by field name, with each slot stored as a
     * nested map under "sl"+n. It stays null until a read finds an existing document.
     */
    Map<String, Object> backupData;

    private FirebaseFirestore firestore;
    FirebaseUser currentUser;
    private InterstitialManager adController;
    ThemeColors themeHelper;
    /**
     * Text colour taken from the theme in onCreate and reused by the list rows.
     */
    int textColor;
    StartupAlerts startupAlerts;
    
    /**
     * Reports any sync failure with the same generic toast and logs the exception; a failure while
     * showing the toast is only logged.
     */
    private void showError(Exception e) {
        try {
            Toast.makeText(BackupActivity.this, R.string.error_sync_server, Toast.LENGTH_LONG).show();
            Log.e("2048GAME", "Error", e);
        } catch (Exception ex) {
            Log.e("2048GAME", "Error", ex);
        }
    }

    /**
     * Reads the user document and refreshes backupData and the list. When createIfMissing is true
     * and the document does not exist, it writes a base document and then reloads with false, so a
     * failing create cannot loop. The progress dialog stays up only while the document is created.
     */
    private void loadBackups(final boolean createIfMissing) {
        try {
            // Callers may already have shown the dialog. The read handler below hides it, except
            // on the create path, where the reload that createBackupDocument triggers hides it
            // instead.
            progressDialog.show();

            String uid = currentUser.getUid();
            DocumentReference docRef = firestore.collection("games").document(uid);
            docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        if (task.getResult().exists()) {
                            backupData = task.getResult().getData();
                            // Picks the header from the number of filled slots, so a document
                            // whose slots were all deleted shows the empty message.
                            if (countBackups() == 0) {
                                headerTitle.setText(R.string.no_backups_to_list);
                            } else {
                                headerTitle.setText(R.string.previous_backups_to_restore);
                            }
                            showBackups();
                        } else if (createIfMissing) {
                            // create basic structure
                            createBackupDocument();
                        } else {
                            progressDialog.hide();
                        }
                    } else {
                        progressDialog.hide();
                        showError(task.getException());
                    }
                }

            });
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }

    }

    private void deleteBackup(final int slot) {
        try {
            String uid = currentUser.getUid();
            Map<String, Object> values = new HashMap<>();
            // The field is set to null rather than removed. countBackups and findFreeSlot treat a
            // null value as an empty slot, and populateList skips it because it is not a Map.
            values.put("sl" + slot, null);
            firestore.collection("games").document(uid)
                    .update(values)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.i("2048GAME", "Saved");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e("2048GAME", "Error adding document", e);
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            Log.i("2048GAME", "Complete");
                            // Runs after success or failure, and the reload hides the progress
                            // dialog that confirmDelete showed.
                            loadBackups(false);
                        }
                    });
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    /**
     * Counts the non-null slot fields from 1 up to the maximum slot count. For example, with three
     * slots where sl1 and sl3 are set and sl2 is null or missing, it returns 2. A failure is
     * logged and the count reached so far is returned.
     */
    private int countBackups() {
        int count = 0;
        try {
            long maxSlots = startupAlerts.getMaxBackupSlots();
            for (int i = 1; i <= maxSlots; i++) {
                String key = "sl" + i;
                if (backupData.get(key) != null) {
                    count++;
                }
            }
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        return count;
    }

    private void createBackupDocument() {
        try {
            String uid = currentUser.getUid();
            Map<String, Object> basicData = new HashMap<>();
            basicData.put("uid", uid);
            basicData.put("nam", currentUser.getDisplayName());
            basicData.put("eml", currentUser.getEmail());
            // Creation time of the document.
            basicData.put("dtc", new Date());
            try {
                Locale locale = getResources().getConfiguration().locale;
                // For example, country "US" and locale "en_US" give "US/en_US". On API 24 and
                // later the language tags of all configured locales are appended, as in
                // "US/en_US@en-US".
                String lc = locale.getCountry() + "/" + locale.toString();
                basicData.put("loc", lc);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    lc += "@" + getResources().getConfiguration().getLocales().toLanguageTags();
                    basicData.put("loc", lc);
                }
            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
            // set replaces the whole document. It is only reached when the read found no document,
            // so no slots can be lost here.
            firestore
                        .collection("games").document(uid)
                        .set(basicData)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // nothing after basic document creation
                                Log.i("2048GAME", "Basic structure saved");
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                showError(e);
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Runs whether the write succeeded or failed.
                                loadBackups(false);
                            }
                        });
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_backup) {
            backup();
        }
    }

    private void backup() {
        try {
            // Runs before anything else. A failure there is only logged and does not stop the
            // backup.
            StartupAlerts.postponeBackup();
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        try {
            // Lowest empty slot, or null when every slot is filled, in which case the user is
            // asked to delete a backup first.
            Integer freeSlot = findFreeSlot();
            if (freeSlot == null) {
                Toast.makeText(BackupActivity.this, R.string.need_to_delete_backup, Toast.LENGTH_LONG).show();
            } else {
                // This local map shadows the backupData field, which is why the cache update below
                // goes through this.
                Map<String, Object> backupData = collectGameState();
                String uid = currentUser.getUid();
                Map<String, Object> values = new HashMap<>();
                values.put("sl" + freeSlot, backupData);
                // The slot counts as taken until the reload below replaces the loaded document.
                this.backupData.put("sl" + freeSlot, backupData);
                firestore.collection("games").document(uid)
                        .update(values)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // The description is cleared and the keyboard hidden only on
                                // success, so a failed upload keeps the typed text for another
                                // try.
                                try {
                                    descriptionInput.setText("");
                                    descriptionInput.clearFocus();
                                    View view = getCurrentFocus();
                                    if (view != null) {
                                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }
                                } catch (Exception e) {
                                    Log.e("2048GAME", "Error", e);
                                }
                                Toast.makeText(BackupActivity.this, R.string.backup_done, Toast.LENGTH_LONG).show();
                                Log.i("2048GAME", "Saved");
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                showError(e);
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                Log.i("2048GAME", "Complete");
                                // Reloads after success or failure. This replaces the locally
                                // marked slot with what the server actually holds.
                                loadBackups(false);
                            }
                        });
            }
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    /**
     * Returns the lowest slot number whose field is missing or null. For example, sl1 set and sl2
     * null gives 2. It returns null, hence the boxed type, when all slots up to the maximum are
     * filled.
     */
    private Integer findFreeSlot() {
        long maxSlots = startupAlerts.getMaxBackupSlots();
        for (int i = 1; i <= maxSlots; i++) {
            String key = "sl" + i;
            if (backupData.get(key) == null) {
                return i;
            }
        }
        return null;
    }

    /**
     * Builds one slot's map from shared preferences. It holds "db" (save time in milliseconds),
     * "ds" (the description, only when it is not blank, stored untrimmed), "ts" (the current tile
     * size), and then the cells and scores for each board size from 3 to 12. Only positive or true
     * values are added, so a missing key stands for zero or false, which restoreGame relies on. A
     * failure is logged and rethrown as IllegalStateException, which backup catches.
     */
    private synchronized Map<String, Object> collectGameState() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            Map<String, Object> result = new HashMap<>();

            result.put("db", System.currentTimeMillis());
            if (!(descriptionInput.getText().toString().trim().isEmpty())) {
                result.put("ds", descriptionInput.getText().toString());
            }
            result.put("ts", preferences.getString("pref_tile_size_current", "4"));
            for (int i = 3; i <= 12; i++) {
                // Size 4 gives no suffix and, for example, size 5 gives " 5". A 4x4 board
                // therefore uses the plain preference keys.
                String s = getTileSuffix(i);
                for (int row = 0; row < i; row++) {
                    for (int col = 0; col < i; col++) {
                        // Row 1, column 2 gives "1 2" on the 4x4 board and "1 2 5" on the 5x5
                        // board.
                        String key = row+" "+ col + s;
                        int value = preferences.getInt(key, 0);
                        if (value > 0) {
                            result.put(key, value);
                        }
                        // The local undo value is stored under "undo"+key, but in the backup it is
                        // stored under "u"+key, for example "undo1 2" becomes "u1 2".
                        value = preferences.getInt("undo" + key, 0);
                        if (value > 0) {
                            result.put("u" + key, value);
                        }
                    }
                }
                // Per-size values are copied under short names: score "s", high score "hs", undo
                // score "us", can-undo "cu", game state "gs" and undo game state "ugs", each
                // followed by the size suffix.
                long value = preferences.getLong("score" + s, 0);
                long high = preferences.getLong("high score temp" + s, 0);
                long undo = preferences.getLong("undo score" + s, 0);
                boolean canUndo = preferences.getBoolean("can undo" + s, false);
                int state = preferences.getInt("game state" + s, 0);
                int undoState = preferences.getInt("undo game state" + s, 0);
                if (value > 0) {
                    result.put("s" + s, value);
                }
                if (high > 0) {
                    result.put("hs" + s, high);
                }
                if (undo > 0) {
                    result.put("us" + s, undo);
                }
                if (canUndo) {
                    result.put("cu" + s, canUndo);
                }
                if (state > 0) {
                    result.put("gs" + s, state);
                }
                if (undoState > 0) {
                    result.put("ugs" + s, undoState);
                }
            }
            return result;
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
            throw new IllegalStateException();
        }
    }

    /**
     * The progress dialog is hidden here after a document was read successfully.
     */
    private void showBackups() {
        populateList();
        progressDialog.hide();
    }

    private void populateList() {
        // Nothing to list until a document has been read.
        if (backupData == null) {
            return;
        }
        backups.clear();
        for (int i = 1; i <= startupAlerts.getMaxBackupSlots(); i++) {
            String key = "sl" + i;
            // The instanceof test also skips slots that deleteBackup set to null.
            if (backupData.containsKey(key) && backupData.get(key) instanceof Map) {
                Map<String, Object> data = (Map<String, Object>)backupData.get(key);
                Date date = null;
                // Firestore returns stored whole numbers as Long, which is why "db" is cast to
                // Long.
                Long saved = (Long)data.get("db");
                if (saved != null) {
                    date = new Date(saved);
                }
                String text = (String) data.get("ds");
                if (text == null) {
                    text = getString(R.string.no_description);
                }
                BackupEntry entry = new BackupEntry(i, text, date);
                backups.add(entry);
            }
        }
        // A new adapter is set on every refresh instead of notifying the old one.
        BackupListAdapter adapter = new BackupListAdapter(this, backups);
        backupList.setAdapter(adapter);
    }

    public class BackupListAdapter extends ArrayAdapter<BackupEntry> {
        private final Context context;
        private final List<BackupEntry> items;

        public BackupListAdapter(Context context, List<BackupEntry> backups) {
            // The resource id -1 is never used, because getView inflates its own row layout.
            super(context, -1, backups);
            this.context = context;
            this.items = backups;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.backup_list_item, parent, false);
            final TextView tvDescription = rowView.findViewById(R.id.tvDescription);
            final TextView tvDate = rowView.findViewById(R.id.tvDate);
            final ImageButton btnRestore = rowView.findViewById(R.id.btnRestore);
            final ImageButton btnDelete = rowView.findViewById(R.id.btnDelete);
            // If theming fails, the row keeps its default colours and backgrounds and is still
            // filled in below.
            try {
                tvDescription.setTextColor(textColor);
                tvDate.setTextColor(textColor);
                btnRestore.setBackgroundDrawable(themeHelper.getCellDrawable(R.drawable.cell_rectangle_8));
                ViewUtils.tintDrawable(btnRestore.getDrawable(), textColor);
                btnDelete.setBackgroundDrawable(themeHelper.getCellDrawable(R.drawable.cell_rectangle_2));
                ViewUtils.tintDrawable(btnDelete.getDrawable(), textColor);
            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
            BackupEntry backup = items.get(position);

            tvDescription.setText(backup.description);
            String date = "";
            // A backup without a save time shows no date and no buttons, so the empty finalDate
            // never reaches a dialog.
            if (backup.date == null) {
                btnRestore.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);
            } else {
                date = DateFormat.getDateTimeInstance().format(backup.date);
                tvDate.setText(date);
            }

            final String finalDate = date;
            btnRestore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the slot number, not the list position. The two differ once an
                    // earlier slot is empty, for example when the only row is slot 2.
                    confirmRestore(backup.slot, finalDate);
                }
            });
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(backup.slot, finalDate);
                }
            });
            return rowView;
        }
    }

    /**
     * Returns "" for size 4 and " "+size otherwise, for example " 7" for 7. It is used as the
     * suffix of every per-size preference key and backup field.
     */
    public String getTileSuffix(int value) {
        String s = "";
        if (value != 4) {
            s = " " + value;
        }
        return s;
    }

    /**
     * Despite its name, position is the slot number passed from the row.
     */
    public void confirmDelete(final int position, final String date) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_confirm_delete_title))
                .setView(ViewUtils.createScrollView(this, getString(R.string.dialog_confirm_delete_text, date)))
                .setPositiveButton(R.string.delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                // Shown before the delete starts. The reload that deleteBackup
                                // runs on completion hides it.
                                progressDialog.show();
                                // Only warns. The delete is still attempted when offline.
                                checkNetwork();
                                deleteBackup(position);
                                dialogInterface.dismiss();
                            }
                        })
                .setNeutralButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                progressDialog.hide();
                            }
                        }).setCancelable(true)
                .create().show();

    }
    /**
     * Restores from the cached backupData without reading the server again. An unknown or deleted
     * slot returns without changing anything.
     */
    public void restoreGame(int index) {
        try {
            if (backupData == null) {
                return;
            }
            Map<String, Object> data = (Map<String, Object>)backupData.get("sl" + index);

            if (data == null) {
                return;
            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            SharedPreferences.Editor editor = preferences.edit();
            String ts = (String)data.get("ts");
            // Backups without "ts" default to size 4.
            if (ts == null) {
                ts = "4";
            }
            editor.putString("pref_tile_size", ts);
            for (int i = 3; i <= 12; i++) {
                String s = getTileSuffix(i);
                // Writes the size itself under the key size plus suffix, for example "5 5" = 5, or
                // "4" = 4 for size 4.
                editor.putInt(i + s, i);
                for (int row = 0; row < i; row++) {
                    for (int col = 0; col < i; col++) {
                        String key = row + " " + col + s;
                        if (data.get(key) != null) {
                            // Firestore returns stored integers as Long, so they are narrowed with
                            // intValue for the int preferences.
                            editor.putInt(key, ((Long)data.get(key)).intValue());
                        } else {
                            // Keys missing from the backup are removed, so cells that were empty
                            // in the backup are empty after the restore instead of keeping their
                            // current values.
                            editor.remove(key);
                        }
                        String keyUndo = "u" + key;
                        String keyPUndo = "undo" + key;
                        if (data.get(keyUndo) != null) {
                            editor.putInt(keyPUndo, ((Long)data.get(keyUndo)).intValue());
                        } else {
                            editor.remove(keyPUndo);
                        }
                    }
                }
                if (data.get("s" + s) != null) {
                    editor.putLong("score" + s, (Long)data.get("s" + s));
                } else {
                    // A missing score means zero, because collectGameState only saves positive
                    // values.
                    editor.putLong("score" + s, 0);
                }
                Long b = (Long)data.get("hs" + s);
                if (b != null) {
                    // The high score only goes up. A backup with a lower high score, or with none,
                    // keeps the local one.
                    long saved = preferences.getLong("high score temp" + s, 0);
                    if (b > saved) {
                        editor.putLong("high score temp" + s, b);
                    }
                }
                if (data.get("us" + s) != null) {
                    editor.putLong("undo score" + s, (Long)data.get("us" + s));
                } else {
                    editor.putLong("undo score" + s, 0);
                }
                // collectGameState leaves "cu" out when undo is unavailable.
                if (data.get("cu" + s) != null) {
                    editor.putBoolean("can undo" + s, (Boolean)data.get("cu" + s));
                } else {
                    editor.putBoolean("can undo" + s, false);
                }
                if (data.get("gs" + s) != null) {
                    editor.putInt("game state" + s, ((Long)data.get("gs" + s)).intValue());
                } else {
                    editor.putInt("game state" + s, 0);
                }
                if (data.get("ugs" + s) != null) {
                    editor.putInt("undo game state" + s, ((Long)data.get("ugs" + s)).intValue());
                } else {
                    editor.putInt("undo game state" + s, 0);
                }
            }
            // commit writes synchronously, so the preferences are stored before the activity
            // finishes.
            editor.commit();

            // force restore
            MainActivity.skipSaveOnPause = true;
            MainActivity.recreateOnResume = true;
            finish();
        } catch (Exception e) {
            // On failure the activity stays open, and the edits are not committed if the failure
            // came before commit.
            Log.e("2048GAME", "Error", e);
        }
    }

    public void confirmRestore(final int position, final String date) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_confirm_restore_title))
                .setView(ViewUtils.createScrollView(this, getString(R.string.dialog_confirm_restore_text, date)))
                .setPositiveButton(R.string.restore,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                // Only warns. The restore itself works from the cached data and
                                // does not need the network.
                                checkNetwork();
                                restoreGame(position);
                                dialogInterface.dismiss();
                            }
                        })
                .setNeutralButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(true)
                .create().show();
    }

    /**
     * Shows a toast when offline but returns nothing, so callers always carry on.
     */
    public void checkNetwork() {
        if (!MainApp.isNetworkConnected(this)) {
            Toast.makeText(BackupActivity.this, R.string.no_network_available, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        // onBackPressed and onWindowFocusChanged use this ad controller.
        adController = new InterstitialManager(this);
        Button backup = findViewById(R.id.btn_backup);
        backup.setOnClickListener(this);
        backupList = findViewById(R.id.lvGameInfos);
        headerTitle = findViewById(R.id.tvHeaderTitle);
        backupLayout = findViewById(R.id.backup_layout);
        backupLayout.setVisibility(View.VISIBLE);
        startupAlerts = new StartupAlerts(this);
        firestore = FirebaseFirestore.getInstance();
        descriptionInput = findViewById(R.id.etDescription);
        // Every Firestore path reads this user's uid, so the screen relies on a user already being
        // signed in.
        currentUser = SignInActivity.getCurrentUser();
        // Created here but first shown in onResume.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        backups = new ArrayList<>();
        // If theming fails, the screen keeps its default colours.
        try {
            themeHelper = new ThemeColors(this);
            themeHelper.applyWindowTheme();
            getWindow().setBackgroundDrawable(new ColorDrawable(themeHelper.backgroundColor()));
            textColor = themeHelper.contrastingTextColor();

            headerTitle.setTextColor(textColor);
            descriptionInput.setTextColor(textColor);
            backup.setBackgroundDrawable(themeHelper.getCellDrawable(R.drawable.cell_rectangle_4));
            backup.setTextColor(textColor);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    @Override
    public void onBackPressed() {
        // When tryShow returns true, the ad takes over leaving the screen: the layout is hidden
        // while the ad is open, and the activity finishes when it closes. Otherwise back behaves
        // normally.
        if (adController.tryShow(InterstitialManager.AdPlacement.GENERIC, new InterstitialManager.AdCallback() {
            @Override
            public void onBeforeShow() {
                // do nothing
            }

            @Override
            public void onAdLoaded() {
                // do nothing
            }

            @Override
            public void onAdOpened() {
                try {
                    backupLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e("2048GAME", "Error", e);
                }
            }

            @Override
            public void onAdClosed() {

                try {
                    finish();
                } catch (Exception e) {
                    Log.e("2048GAME", "Error", e);
                }
            }
        })) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        try {
            // Dismissed so no dialog stays attached while the activity is paused. onResume shows
            // it again.
            progressDialog.dismiss();
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkNetwork();
        progressDialog.show();
        // Each resume re-reads the document, creating it on the first visit.
        loadBackups(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        try {
            // Pauses the ad controller while the window loses focus and resumes it when focus
            // returns.
            if (hasFocus) {
                adController.resume();
            } else {
                adController.pause();
            }
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }
}
