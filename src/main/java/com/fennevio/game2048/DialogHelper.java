/*
 * Builds and shows the game's modal dialogs: the instructions, the win alert, the new-game
 * confirmation and the game-over alert. Each dialog is registered under a string tag through
 * showDialog, which ignores a new dialog while one with the same tag is on screen. Each button
 * closes its dialog through dismissDialog with the same tag. Board actions reach the game through
 * getGame, and after a new game or a continue, showInterstitial tries a full-screen ad, stopping
 * the game's drawing until the ad closes. Every entry point catches and logs its own exceptions.
 */
package com.fennevio.game2048;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;

import java.util.HashMap;

public class DialogHelper {

    /**
     * Padding in pixels, applied on all four sides of each message view.
     */
    private static int padding = 50;
    /**
     * Dialogs keyed by tag. An entry stays until dismissDialog removes it, and an entry whose
     * dialog is no longer showing is replaced by the next showDialog with that tag.
     */
    private static HashMap<String, Dialog> openDialogs = new HashMap<String, Dialog>();

    public static void showInstructions(final Context context, boolean forceOpen) {
        try {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            final boolean showInstructions = settings.getBoolean("pref_show_instructions_on_init", true);
            // Unless forced, the dialog opens only while the preference is still true, which it is
            // by default until the OK button clears it.
            if (!showInstructions && !forceOpen) {
                return;
            }
            final String lbl = context.getString(android.R.string.ok);
            ScrollView scrollView = ViewUtils.createScrollView(context, context.getString(R.string.instructions));
            // The dialog is not cancelable, so it leaves the screen only through OK, which
            // dismisses it by its tag.
            AlertDialog instructionsDialog = new AlertDialog.Builder(context)
                    .setView(scrollView)
                    .setPositiveButton(lbl, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // showInstructions is the value read when the dialog opened, so a
                            // forced reopen after the preference was cleared writes nothing.
                            if (showInstructions) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
                                editor.putBoolean("pref_show_instructions_on_init", false);
                                // The analytics flag is switched on only when the consent library
                                // reports the request as outside the EEA and not unknown;
                                // otherwise it is left unchanged.
                                if (!ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                                    editor.putBoolean("config_google_analytics_enabled", true);
                                }
                                // commit writes synchronously, so both values are stored before
                                // the dialog closes.
                                editor.commit();
                            }
                            DialogHelper.dismissDialog("showInstructions");
                        }
                    })
                    // The privacy and terms buttons get their click handlers in onShow below, so
                    // that a click opens the page and leaves the dialog open.
                    .setNegativeButton(R.string.privacy_policy, null)
                    .setNeutralButton(R.string.terms_of_service, null)
                    .setCancelable(false)
                    .create();
            instructionsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dlg) {
                    AlertDialog dialog = (AlertDialog) dlg;
                    // The builder sets both buttons, so getButton finds them here.
                    Button btnShowPrivacyLbl = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    btnShowPrivacyLbl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse("http://privacy.example"));
                            // resolveActivity returns null when no installed app can open the
                            // page; startActivity is then skipped instead of throwing
                            // ActivityNotFoundException.
                            if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(browserIntent);
                            }
                        }
                    });

                    Button btnShowTermsLbl = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    btnShowTermsLbl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse("http://tos.example"));
                            if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(browserIntent);
                            }
                        }
                    });
                }
            });
            showDialog("showInstructions", instructionsDialog);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    /**
     * Synchronized on the class, like dismissDialog and isDialogShowing, so the check and the put
     * on openDialogs cannot interleave with another thread.
     */
    public synchronized static void showDialog(String tag, Dialog dialog) {
        try {
            if (!isDialogShowing(tag)) {
                openDialogs.put(tag, dialog);
                dialog.show();
                // A dim amount of 0.9 darkens the screen behind the dialog almost fully; 1 would
                // be opaque black.
                dialog.getWindow().setDimAmount(0.9f);
            } else {
                Log.i("2048GAME", "Ignoring opened dialog: " + tag);
            }
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    /**
     * Returns the static game view only for a MainActivity context. For any other context,
     * including null, it throws IllegalArgumentException, which each caller catches and logs.
     */
    static GameView getGame(Context context) {
        try {
            if (context instanceof MainActivity) {
                // Uses the static gameView once the context is known to be a MainActivity.
                return MainActivity.gameView;
            }
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }

        throw new IllegalArgumentException();
    }

    public static void showWinAlert(final Context context, final boolean canContinue) {
        try {
            String title = context.getResources().getString(R.string.you_win);
            TextView msgView = new TextView(context);
            msgView.setText(context.getResources().getString(
                    canContinue ? R.string.you_win_msg : R.string.you_win_cant_continue_msg));
            msgView.setPadding(padding, padding, padding, padding);
            msgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            // canContinue picks both the message and the button label: continue keeps the current
            // board, while new game restarts it.
            int btnLbl = canContinue ? R.string.lbl_continue : R.string.new_game;
            // When play cannot continue, the dialog gets a new-game button and a cancel button
            // that only closes it. When play can continue, it gets the continue button alone.
            AlertDialog.Builder builder = !canContinue ? new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(msgView)
                    .setPositiveButton(btnLbl,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    try {
                                        // In this branch canContinue is false, so a click always
                                        // starts a new game.
                                        if (canContinue) {
                                            DialogHelper.getGame(context).board.continueGame();
                                        } else {
                                            DialogHelper.getGame(context).board.newGame();
                                        }
                                        dismissDialog("showWinAlert");

                                        // The interstitial is tried only after the dialog is
                                        // dismissed, so the ad does not open over it.
                                        showInterstitial(context);
                                    } catch (Exception e) {
                                        Log.e("2048GAME", "Error", e);
                                    }
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dismissDialog("showWinAlert");
                        }
                    }).setCancelable(false) :
                    new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(msgView)
                    .setPositiveButton(btnLbl,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    try {
                                        // In this branch canContinue is true, so a click keeps
                                        // playing the current board.
                                        if (canContinue) {
                                            DialogHelper.getGame(context).board.continueGame();
                                        } else {
                                            DialogHelper.getGame(context).board.newGame();
                                        }
                                        dismissDialog("showWinAlert");

                                        showInterstitial(context);
                                    } catch (Exception e) {
                                        Log.e("2048GAME", "Error", e);
                                    }
                                }
                            }).setCancelable(false);
            AlertDialog dialog = builder.create();
            // Registered under showWinAlert, so a second win alert is ignored while the first is
            // still up.
            showDialog("showWinAlert", dialog);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    /**
     * Dismisses and forgets the tagged dialog. Each step swallows its own exception, so the tag is
     * removed even if dismiss fails; an unknown tag does nothing.
     */
    private synchronized static void dismissDialog(String tag) {
        try {
            Dialog dialog = openDialogs.get(tag);
            if (dialog!=null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
        try {
            openDialogs.remove(tag);
        } catch (Exception ex) {
        }
    }

    private static void showInterstitial(final Context context) {
        // Only a GameActivity owns an ad manager, so no ad is tried for any other context. tryShow
        // applies its own timing, loading and consent checks, so the ad may still not show.
        if (context instanceof GameActivity) {
            ((GameActivity)context).getAdManager().tryShow(InterstitialManager.AdPlacement.GENERIC, new InterstitialManager.AdCallback() {
                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdClosed() {
                    try {
                        // The cast assumes the GameActivity is a MainActivity; any other subclass
                        // throws ClassCastException here, which is logged.
                        MainActivity activity = (MainActivity) context;
                        MainActivity.gameView.setDontDraw(false);
                        activity.showAdDelayed();
                    } catch (Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }

                @Override
                public void onBeforeShow() {
                    try {
                        MainActivity activity = (MainActivity) context;
                        // Drawing stops and the activity's own ad is hidden before the
                        // interstitial appears; onAdClosed undoes both.
                        MainActivity.gameView.setDontDraw(true);
                        activity.hideAd();
                    } catch (Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }
            });
        }
    }

    /**
     * True only when a dialog is registered under the tag and is still on screen.
     */
    public synchronized static boolean isDialogShowing(String tag) {
        Dialog dialog = openDialogs.get(tag);
        return dialog!=null && dialog.isShowing();
    }

    public static void showNewGameConfirmation(final Context context) {
        try {
            String title = context.getResources().getString(R.string.new_game);
            TextView msgView = new TextView(context);
            msgView.setText(context.getResources().getString(R.string.new_game_confirmation));
            msgView.setPadding(padding, padding, padding, padding);
            msgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(msgView)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    try {
                                        // The board is reset first, then the dialog closes, then
                                        // the interstitial is tried.
                                        DialogHelper.getGame(context).board.newGame();
                                        dismissDialog("showConfirmationNewGame");
                                        showInterstitial(context);
                                    } catch (Exception e) {
                                        Log.e("2048GAME", "Error", e);
                                    }
                                }
                            })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dismissDialog("showConfirmationNewGame");
                        }
                    })
                    .setCancelable(false).create();
            showDialog("showConfirmationNewGame", dialog);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    public static void showGameOver(final Context context) {
        try {
            String title = context.getResources().getString(R.string.game_over);
            TextView msgView = new TextView(context);
            msgView.setText(context.getResources().getString(R.string.game_over_msg));
            msgView.setPadding(padding, padding, padding, padding);
            msgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(msgView)
                    .setPositiveButton(R.string.new_game,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    try {
                                        // Starting a new game after losing is followed by an
                                        // interstitial attempt, just as in the confirmation
                                        // dialog.
                                        DialogHelper.getGame(context).board.newGame();
                                        dismissDialog("showLostAlert");
                                        showInterstitial(context);
                                    } catch (Exception e) {
                                        Log.e("2048GAME", "Error", e);
                                    }
                                }
                            })
                    .setNegativeButton(R.string.undo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                // Undo restores the previous board and closes the alert without
                                // trying an interstitial.
                                DialogHelper.getGame(context).board.undo();
                                dismissDialog("showLostAlert");
                            } catch (Exception e) {
                                Log.e("2048GAME", "Error", e);
                            }
                        }
                    })
                    .setCancelable(false).create();
            // The tag is showLostAlert, so isDialogShowing must be asked with that name to find
            // this dialog.
            showDialog("showLostAlert", dialog);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }
}
