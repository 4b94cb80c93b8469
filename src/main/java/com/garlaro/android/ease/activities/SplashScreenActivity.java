/*
 * Splash entry point that gates startup on permissions and then forwards to the displayable
 * activity. It first asks for phone state and storage, then location, then proceedFurther either
 * forwards at once or shows the splash until a deadline. Denials are recorded in fields and turned
 * into dialogs in the next onResume. The exit timer is cancelled in onPause and rebuilt in
 * onResume from the saved deadline, so the total splash time does not restart.
 */
package com.garlaro.android.ease.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.garlaro.android.ease.data.AppUpdateManager;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.layout.LayoutCollection;
import com.garlaro.android.ease.net.ImageLoader;
import com.garlaro.android.ease.utils.PermissionsUtils;
import com.evtevex.android.utils.permissions.PermissionsRequester;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pl.mobiparking.R;

public class SplashScreenActivity extends FragmentActivity implements PermissionsRequester.Callback {

	/**
	 * Set by onPermissionsDenied when a critical permission is permanently denied; the next
	 * onResume shows it once and resets it to null.
	 */
	private String mNeverAskAgainReasonDialogContent;

	/**
	 * Set when a critical permission was refused but not permanently; onResume clears it and
	 * offers retry (recreate) or quit.
	 */
	private boolean mShowPermissionReasonDialog;

	private Timer mExitTimer;

	/**
	 * Wall-clock deadline in ms for leaving the splash; zero means not set yet, and it survives
	 * recreation through the saved state.
	 */
	private long mFinishTime;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.splash_screen );

		findViewById( R.id.splash_content ).setVisibility( View.INVISIBLE );

		askForCriticalPermissions();
	}

	public void askForCriticalPermissions() {
		PermissionsRequester.askPermissions( this,
				Arrays.asList( Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE ),
				this,
				new Runnable() {
					@Override
					public void run() {
						proceedFurtherWithLocationPermissionCheck();
					}
				}
		);
	}

	public void proceedFurtherWithLocationPermissionCheck() {
		PermissionsRequester.askPermission( this,
				Manifest.permission.ACCESS_FINE_LOCATION,
				this,
				new Runnable() {
					@Override
					public void run() {
						proceedFurther();
					}
				}
		);
	}

	public void proceedFurther() {
		if ( AppUpdateManager.hasAppUpdated( this ) ) {
			ImageLoader.onAppUpdated( this );
			DisplayableReader.onAppUpdated( this );
			LayoutCollection.onAppUpdated( this );
		}

		if ( !getResources().getBoolean( R.bool.ENABLE_SPLASH_SCREEN ) ) {
			// All extras of the launching intent are copied so the displayable activity receives
			// the same parameters.
			startActivity( new Intent( getString( R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION ) ).putExtras( getIntent() ) );
			finish();
		}
		else {
			findViewById( R.id.splash_content ).setVisibility( View.VISIBLE );
			hideNavigation();

			mExitTimer = new Timer();

			// The deadline is fixed once, so recreation keeps the original duration: 3000 ms
			// started at 10000 ends at 13000, leaving 1000 ms if restored at 12000.
			if ( mFinishTime == 0 ) {
				mFinishTime = System.currentTimeMillis() + getResources().getInteger( R.integer.SPLASH_SCREEN_DURATION );
			}

			long delay = mFinishTime - System.currentTimeMillis();
			if ( delay < 0 )
				delay = 0;

			// The task runs on the Timer's background thread and finishes the splash right after
			// starting the next activity.
			mExitTimer.schedule( new TimerTask() {
				@Override
				public void run() {
					startActivity( new Intent( getString( R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION ) ).putExtras( getIntent() ) );
					finish();
				}
			}, delay );
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The branches are exclusive: a pending dialog wins, and the countdown resumes only when
		// proceedFurther has already set the deadline.
		if ( mNeverAskAgainReasonDialogContent != null ) {
			PermissionsUtils.showNeverAskAgainNotCancelableDialog( this,
					PermissionsUtils.PermissionCodeRequests.CRITICAL_REQUEST_CODE,
					mNeverAskAgainReasonDialogContent );
			mNeverAskAgainReasonDialogContent = null;
		}
		else if ( mShowPermissionReasonDialog ) {
			mShowPermissionReasonDialog = false;

			new MaterialDialog.Builder( this )
					.title( R.string.evtevex_permission_dialog_title )
					.content( R.string.evtevex_permission_dialog_msg )
					.positiveText( R.string.next_button )
					.negativeText( R.string.cancel_button )
					.onNegative( new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick( MaterialDialog dialog, DialogAction which ) {
							finish();
						}
					} )
					.onPositive( new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick( MaterialDialog dialog, DialogAction which ) {
							recreate();
						}
					} )
					.show();
		}
		else if ( mExitTimer == null && mFinishTime != 0 ) {
			// Resumes with the time left, e.g. deadline 13000 and now 11500 schedules 1500 ms, or
			// 0 if it passed.
			long delay = mFinishTime - System.currentTimeMillis();
			if ( delay < 0 )
				delay = 0;

			mExitTimer = new Timer();
			mExitTimer.schedule( new TimerTask() {
				@Override
				public void run() {
					startActivity( new Intent( getString( R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION ) ).putExtras( getIntent() ) );
					finish();
				}
			}, delay );
		}
	}

	private void hideNavigation() {
		View decorView = getWindow().getDecorView();
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility( uiOptions );
		}
		else {
			decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
		}
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		outState.putLong( "finishTime", mFinishTime );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
		mFinishTime = savedInstanceState.getLong( "finishTime" );
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling stops the next screen from launching while paused; onResume builds a new
		// timer.
		if ( mExitTimer != null ) {
			mExitTimer.cancel();
			mExitTimer = null;
		}
	}

	// Permission callback section

	@Override
	public void onPermissionsDenied( List<PermissionDeniedResponse> pPermissions ) {
		StringBuilder permissionReason = new StringBuilder();

		for ( PermissionDeniedResponse p : pPermissions ) {
			boolean shouldShowSettingsDialog = p.isPermanentlyDenied();
			// Only the two critical permissions, and only when permanently denied, add to the
			// explanation; a refused location is skipped.
			if ( ( p.getPermissionName().equalsIgnoreCase( Manifest.permission.READ_PHONE_STATE ) ||
					p.getPermissionName().equalsIgnoreCase( Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) && shouldShowSettingsDialog ) {
				permissionReason.append( getString(
						R.string.permission_question,
						PermissionsUtils.resolveShortPermissionName( this, p.getPermissionName() ),
						PermissionsUtils.getDescriptionForSpecifiPermissionUsage( this, p.getPermissionName() )
				) );
			}
		}

		if ( permissionReason.length() != 0 ) {
			// The plural form uses the count of all denied permissions, not just those appended
			// above.
			String settingsQuestion = getResources().getQuantityString( R.plurals.permission_settings_question, pPermissions.size() );
			permissionReason.append( settingsQuestion );
			mNeverAskAgainReasonDialogContent = permissionReason.toString();
		}
		else {
			// If both critical permissions are held, only location was refused, so startup carries
			// on without it.
			if ( PermissionsUtils.isPermisionGranted( this, Manifest.permission.READ_PHONE_STATE ) && PermissionsUtils.isPermisionGranted( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				proceedFurther();
			}
			else {
				mShowPermissionReasonDialog = true;
			}
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

		// Result of the never-ask-again dialog's request; the location step follows only if both
		// critical permissions are now held, otherwise the splash closes.
		if ( requestCode == PermissionsUtils.PermissionCodeRequests.CRITICAL_REQUEST_CODE ) {
			if ( PermissionsUtils.isPermisionGranted( this, Manifest.permission.READ_PHONE_STATE ) && PermissionsUtils.isPermisionGranted( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				proceedFurtherWithLocationPermissionCheck();
			}
			else {
				finish();
			}
		}
	}
}
