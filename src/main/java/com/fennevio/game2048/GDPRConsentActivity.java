/*
 * Shows a consent screen for ads whose only exits are the yes and no choices, because back is
 * ignored. Each choice stores a consent status through the consent library, mirrors a
 * non-personalized opt-out flag into preferences, and closes the screen. The "learn how" text
 * shows how many ad providers there are and opens a list with the app first and then each
 * provider. Choosing an entry in that list opens its privacy policy in a browser. Opening the
 * screen also turns off the analytics preference.
 */
package com.fennevio.game2048;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.List;

public class GDPRConsentActivity extends AppCompatActivity {

    /**
     * The opt-out preference is true only for NON_PERSONALIZED. Failures are reported to
     * Crashlytics and the screen still closes.
     */
    private void saveConsent(ConsentStatus status) {
        try {
            ConsentInformation.getInstance(this).setConsentStatus(status);
            PreferenceHelper.setBoolean("pref_config_google_ads_personalisation_opt_out", status == ConsentStatus.NON_PERSONALIZED);
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdprconsent);
        // Fetched once and shared by the count text and the partner list below.
        final List<AdProvider> providers = ConsentInformation.getInstance(this).getAdProviders();
        findViewById(R.id.tv_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConsent(ConsentStatus.PERSONALIZED);
                finish();
            }
        });
        findViewById(R.id.tv_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConsent(ConsentStatus.NON_PERSONALIZED);
                finish();
            }
        });
        TextView tvLearnHow = findViewById(R.id.tv_learn_how);
        try {
            String s = "";
            try {
                // If the provider count cannot be read, the "%d" placeholder is replaced with an
                // empty string.
                s = String.valueOf(providers.size());
            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
            tvLearnHow.setText(
                    tvLearnHow.getText().toString().replace("%d", s)
            );
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        tvLearnHow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder selectPartnerDialog = new AlertDialog.Builder(GDPRConsentActivity.this);
                selectPartnerDialog.setIcon(R.drawable.ic_launcher);
                selectPartnerDialog.setTitle(getString(R.string.privacy_policy_list));
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                        GDPRConsentActivity.this, android.R.layout.simple_selectable_list_item);
                arrayAdapter.add(getString(R.string.app_name));
                try {
                    for (AdProvider provider : providers) {
                        arrayAdapter.add(provider.getName());
                    }
                } catch (Exception e) {
                    Log.e("2048GAME", "Error", e);
                }

                selectPartnerDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                selectPartnerDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String url = "http://privacy.appmaker.example";
                            // Entry 0 is the app itself, so provider entries are shifted by one.
                            // For example, which = 2 opens providers.get(1).
                            if (which > 0) {
                                url = providers.get(which - 1).getPrivacyPolicyUrlString();
                            }
                            GameWebView.openBrowser(GDPRConsentActivity.this, url);
                            
                        } catch (Exception e) {
                            Log.e("2048GAME", "Error", e);
                        }
                    }

                });
                selectPartnerDialog.show();
            }
        });
        try {
            // Runs on every creation of this screen, whichever choice follows.
            PreferenceHelper.setBoolean("config_google_analytics_enabled", false);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    /**
     * Back is swallowed, so the screen can only be left through yes or no.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }
}
