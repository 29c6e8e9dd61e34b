/*
 * Shows the plan-matcher what's-new fragment. When the close icon is tapped, it records in the
 * "mdm_preferences" file that the screen was seen, opens the next screen and finishes.
 */
package com.velnovel.android.da.client.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.fragments.WhatsNewPlanMatcherFragment;

public class WhatsNewActivity extends BaseActivity {

    private Intent nextIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats_new);
        Bundle bundleExtras = getIntent().getExtras();
        // Defaults to SummaryActivity; a "postponed.intent" extra replaces it, so a caller can
        // place this screen ahead of another one.
        nextIntent = new Intent(this, SummaryActivity.class);
        if (bundleExtras != null) {
            if (bundleExtras.containsKey("postponed.intent")) {
                nextIntent = (Intent) bundleExtras.getParcelable("postponed.intent");
            }
        }

        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // commit() writes synchronously, so the flag is stored before the next activity
                // starts.
                getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("first_time_on_plan_matcher", true)
                        .commit();
                startActivity(nextIntent);
                finish();
            }
        });

        WhatsNewPlanMatcherFragment whatsNewFragment = WhatsNewPlanMatcherFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, whatsNewFragment).commit();
    }
}
