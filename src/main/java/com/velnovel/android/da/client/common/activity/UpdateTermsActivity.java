/*
 * Shows the terms of service as a full screen with the action bar hidden. Once terms are accepted,
 * it records acceptance through the engine, starts SummaryActivity and finishes itself. If
 * acceptTerms runs before the engine connection exists, pendingAccept holds the acceptance until
 * onConnectedToEngine completes it.
 */
package com.velnovel.android.da.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.ActivityModel;
import com.velnovel.android.da.client.common.fragments.TermsFragment;
import com.velnovel.android.da.client.common.fragments.TermsTouchListener;
import com.velnovel.android.da.client.common.interfaces.ResetCallbacks;

public class UpdateTermsActivity extends SetupActivity implements ResetCallbacks {

	private static boolean acceptedOnCreate = false;
	private static boolean acceptedOnResume = false;
	private static boolean showAcceptButton = true;
	private boolean pendingAccept = false;
	private TermsFragment termsFragment;

	public UpdateTermsActivity() {
		// The static flags are read once here and handed to SetupActivity together with the title
		// and layout.
		super(R.string.Title_About, acceptedOnCreate, acceptedOnResume, R.layout.phone_layout_empty_no_scroll,
				showAcceptButton);
		isSingleTaskRoot = true;
		showNavigation = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();

		termsFragment = new TermsFragment();
		// The fragment kept here is the one whose button and checkbox acceptTerms later changes.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, termsFragment).commit();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from showing.
		return false;
	}

	@Override
	protected final boolean isBackNavigationEnabled() {
		return false;
	}

	@Override
	public final void onConnectedToEngine() {
		super.onConnectedToEngine();

		refreshDrawer();
		// Completes an acceptance that arrived before the engine connection.
		if (pendingAccept) {
			syncAcceptTermsOfService(true);
			getPlanNames();
		}
	}

	@Override
	public final void acceptTerms() {
		// Click and check listeners are removed, but the checkbox still gets a TermsTouchListener
		// bound to the same fragment.
		termsFragment.continueButton.setOnClickListener(null);
		termsFragment.termsCheckBox.setOnCheckedChangeListener(null);
		// We still want to use the touch listener though..
		termsFragment.termsCheckBox.setOnTouchListener(new TermsTouchListener(termsFragment));

		if (isConnectedToEngine()) {
			syncAcceptTermsOfService(true);
			getPlanNames();
		} else {
			pendingAccept = true;
		}
	}

	@Override
	protected final boolean isMenuEnabled() {
		return false;
	}

	private void getPlanNames() {
		// Finishing after starting SummaryActivity means back does not return to the terms.
		Intent intent = new Intent(UpdateTermsActivity.this, SummaryActivity.class);

		startActivity(intent);
		finish();
	}

	@Override
	protected final ActivityModel createModel() {
		return null;
	}

}
