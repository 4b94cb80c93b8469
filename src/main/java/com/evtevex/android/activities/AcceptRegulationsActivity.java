package com.evtevex.android.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.evtevex.android.R;
import com.evtevex.android.utils.TutorialFragmentFactory;
import com.evtevex.android.welcomescreen.TutorialWelcomeFragment;

/**
 * Shows the regulations as tutorial pages. The accept button works only while the last page is
 * shown; accepting finishes with RESULT_OK, leaving with back gives RESULT_CANCELED. Opened with
 * ACTION_WELCOME_TUTORIAL, it shows the welcome tutorial instead, without the accept button.
 */
public class AcceptRegulationsActivity extends BaseActivity {

	private static final String ACTION_WELCOME_TUTORIAL = "pl.mobiparking.action.WELCOME_TUTORIAL";

	private View mAcceptButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.accept_regulations);

		mAcceptButton = findViewById(R.id.accept_button);
		mAcceptButton.setEnabled(false);
		mAcceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		boolean welcome = ACTION_WELCOME_TUTORIAL.equals(getIntent().getAction());
		if (welcome) {
			mAcceptButton.setVisibility(View.GONE);
		}

		// A restored fragment is kept by the fragment manager
		if (savedInstanceState == null) {
			Fragment fragment;
			if (welcome) {
				fragment = TutorialFragmentFactory.createFragment(this);
			} else {
				fragment = TutorialWelcomeFragment.getInstance();
				Bundle arguments = new Bundle();
				arguments.putInt(TutorialWelcomeFragment.PARAM_TUTORIAL_TYPE,
						TutorialWelcomeFragment.TUTORIAL_TYPES.REGULATIONS.ordinal());
				fragment.setArguments(arguments);
			}

			getSupportFragmentManager().beginTransaction()
					.add(R.id.regulations_tutorial_container, fragment)
					.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("acceptEnabled", mAcceptButton.isEnabled());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mAcceptButton.setEnabled(savedInstanceState.getBoolean("acceptEnabled"));
	}

	/**
	 * Called by TutorialWelcomeFragment whenever a page is selected.
	 *
	 * @param isLastPage true when the selected page is the last one
	 */
	public void onTutorialPageChanged(boolean isLastPage) {
		mAcceptButton.setEnabled(isLastPage);
	}
}
