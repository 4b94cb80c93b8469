/*
 * Stand-in for the device's launcher and system, under Robolectric: starts the app through its
 * MAIN/LAUNCHER intent, grants the permissions it asks for (as a user tapping Allow), starts each
 * activity the app starts (pausing the ones it covers), lets the main looper and the app's threads
 * run, and reads or draws what the current activity and its dialogs show. Used by the start
 * command (StartApp) and by the tests.
 */
package apistub;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class Host {

	private final List<ActivityController<? extends Activity>> mStarted = new ArrayList<>();
	/** Activities started for a result: the child, the parent that asked and the intent it started. */
	private final List<Object[]> mForResult = new ArrayList<>();
	/** Activities paused because another one was started over them. */
	private final List<Activity> mPaused = new ArrayList<>();

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Grants every permission the manifest asks for. */
	public void grantAll() throws PackageManager.NameNotFoundException {
		PackageInfo info = app().getPackageManager().getPackageInfo( app().getPackageName(), PackageManager.GET_PERMISSIONS );
		Shadows.shadowOf( app() ).grantPermissions( info.requestedPermissions );
	}

	/** Starts the activity the launcher would start. */
	public Activity launch() {
		Intent intent = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ).setPackage( app().getPackageName() );
		return start( intent );
	}

	/** Starts the activity an intent resolves to, as the system would. */
	@SuppressWarnings( "unchecked" )
	public Activity start( Intent intent ) {
		ResolveInfo info = app().getPackageManager().resolveActivity( intent, 0 );
		if ( info == null )
			throw new IllegalStateException( "no activity for " + intent );
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName( info.activityInfo.name );
			ActivityController<? extends Activity> controller = Robolectric.buildActivity( cls, intent ).setup();
			mStarted.add( controller );
			return controller.get();
		}
		catch ( ClassNotFoundException e ) {
			throw new IllegalStateException( e );
		}
	}

	/** Runs the looper and starts what the app starts until the condition holds on the current activity. */
	public Activity runUntil( Predicate<Activity> condition, long timeoutMillis ) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while ( System.currentTimeMillis() < end ) {
			Shadows.shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 50 ) );
			// both lists of started activities are global; this one also holds the request code and
			// is written second, so a start from another thread is taken once it is in both
			ShadowActivity.IntentForResult next = mStarted.isEmpty() ? null : Shadows.shadowOf( mStarted.get( 0 ).get() ).getNextStartedActivityForResult();
			if ( next != null ) {
				Shadows.shadowOf( app() ).getNextStartedActivity();
				Activity parent = current();
				Activity child = start( new Intent( next.intent ) ); // the started one gets its component set
				if ( next.requestCode >= 0 && parent != null )
					mForResult.add( new Object[] { child, parent, next.intent } );
			}
			deliverResults();
			resumeOnlyCurrent();
			Activity current = current();
			if ( current != null && condition.test( current ) )
				return current;
			Thread.sleep( 20 );
		}
		throw new AssertionError( "timed out; current activity: " + current() + ", texts: " + ( current() == null ? "" : texts( current() ) ) );
	}

	/** Hands the result of each finished child to the activity that started it for a result. */
	private void deliverResults() {
		for ( int i = 0; i < mForResult.size(); i++ ) {
			Object[] entry = mForResult.get( i );
			Activity child = (Activity) entry[0];
			if ( child.isFinishing() ) {
				mForResult.remove( i-- );
				ShadowActivity shadowChild = Shadows.shadowOf( child );
				Shadows.shadowOf( (Activity) entry[1] ).receiveResult( (Intent) entry[2], shadowChild.getResultCode(), shadowChild.getResultIntent() );
			}
		}
	}

	/** As the system does: the activity on top is resumed, those under it are paused. */
	private void resumeOnlyCurrent() {
		Activity current = current();
		for ( ActivityController<? extends Activity> controller : mStarted ) {
			Activity a = controller.get();
			if ( a == current && mPaused.remove( a ) )
				controller.resume();
			else if ( a != current && !a.isFinishing() && !a.isDestroyed() && !mPaused.contains( a ) ) {
				controller.pause();
				mPaused.add( a );
			}
		}
	}

	/** The newest started activity that has not finished. */
	public Activity current() {
		for ( int i = mStarted.size() - 1; i >= 0; i-- ) {
			Activity a = mStarted.get( i ).get();
			if ( !a.isFinishing() && !a.isDestroyed() )
				return a;
		}
		return null;
	}

	/** The texts a user sees in an activity's window, in layout order. */
	public static List<String> texts( Activity activity ) {
		return texts( activity.getWindow().getDecorView() );
	}

	/** The texts a user sees in a view, in layout order. */
	public static List<String> texts( View root ) {
		List<String> out = new ArrayList<>();
		collect( root, out );
		return out;
	}

	/** The newest shown dialog with a text the test accepts, or null. */
	public static Dialog dialog( Predicate<String> text ) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for ( int i = dialogs.size() - 1; i >= 0; i-- )
			if ( dialogs.get( i ).isShowing() && texts( dialogs.get( i ).getWindow().getDecorView() ).stream().anyMatch( text ) )
				return dialogs.get( i );
		return null;
	}

	/** Types into the field: the view itself or the first edit text inside it. */
	public static void type( View field, String text ) {
		EditText edit = editText( field );
		if ( edit == null )
			throw new AssertionError( "no edit text in " + field );
		edit.setText( text );
	}

	private static EditText editText( View view ) {
		if ( view instanceof EditText )
			return (EditText) view;
		for ( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ ) {
			EditText found = editText( ( (ViewGroup) view ).getChildAt( i ) );
			if ( found != null )
				return found;
		}
		return null;
	}

	private static void collect( View view, List<String> out ) {
		if ( view.getVisibility() != View.VISIBLE )
			return;
		if ( view instanceof TextView ) {
			CharSequence text = ( (TextView) view ).getText();
			if ( text != null && text.length() > 0 )
				out.add( text.toString() );
		}
		if ( view instanceof ViewGroup ) {
			ViewGroup group = (ViewGroup) view;
			for ( int i = 0; i < group.getChildCount(); i++ )
				collect( group.getChildAt( i ), out );
		}
	}

	/** The shown view whose text equals the given one (ignoring case), or null. */
	public static View findByText( View root, String text ) {
		if ( root.getVisibility() != View.VISIBLE )
			return null;
		if ( root instanceof TextView && text.equalsIgnoreCase( String.valueOf( ( (TextView) root ).getText() ) ) )
			return root;
		if ( root instanceof ViewGroup ) {
			ViewGroup group = (ViewGroup) root;
			for ( int i = 0; i < group.getChildCount(); i++ ) {
				View found = findByText( group.getChildAt( i ), text );
				if ( found != null )
					return found;
			}
		}
		return null;
	}

	/** Taps the shown view with that text, or its nearest clickable parent, as a user would. */
	public static void click( Activity activity, String text ) {
		click( activity.getWindow().getDecorView(), text );
	}

	/** Taps the shown view with that text inside a view (or a dialog's window), as a user would. */
	public static void click( View root, String text ) {
		View view = findByText( root, text );
		if ( view == null )
			throw new AssertionError( "no \"" + text + "\" in " + texts( root ) );
		while ( !view.isClickable() && view.getParent() instanceof View )
			view = (View) view.getParent();
		view.performClick();
	}

	/** Lays the activity's window out at a phone's size and saves it as a PNG. */
	public static void screenshot( Activity activity, File file ) throws IOException {
		View root = activity.getWindow().getDecorView();
		root.measure( View.MeasureSpec.makeMeasureSpec( 1080, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 1920, View.MeasureSpec.EXACTLY ) );
		root.layout( 0, 0, 1080, 1920 );
		Bitmap bitmap = Bitmap.createBitmap( 1080, 1920, Bitmap.Config.ARGB_8888 );
		root.draw( new Canvas( bitmap ) );
		file.getParentFile().mkdirs();
		try ( FileOutputStream out = new FileOutputStream( file ) ) {
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
		}
	}
}
