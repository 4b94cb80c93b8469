/*
 * Stand-in for the device's launcher and system, under Robolectric: starts the app through its
 * MAIN/LAUNCHER intent, grants the permissions it asks for (as a user tapping Allow), starts each
 * activity the app starts, lets the main looper and the app's threads run, and reads or draws what
 * the current activity shows. Used by the start command (StartApp) and by the tests.
 */
package apistub;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.XmlResourceParser;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public class Host {

	private final List<ActivityController<? extends Activity>> mStarted = new ArrayList<>();
	/** Activities started for a result: the child, the parent that asked and its request code. */
	private final List<Object[]> mForResult = new ArrayList<>();
	/** Results handed back instead of starting an activity: class name → result code, data. */
	private final Map<String, Object[]> mAnswers = new HashMap<>();
	/** Activities paused: finished ones and those getting a result. */
	private final Set<Activity> mPaused = new HashSet<>();
	private final List<ShadowActivity.IntentForResult> mExternal = new ArrayList<>();
	private final List<Intent> mAnswered = new ArrayList<>();
	private int mLastWidgetId;

	/** Intents the app started that no activity of its manifest handles (other apps: browser, dialer, mail), as runUntil met them. */
	public List<ShadowActivity.IntentForResult> external() {
		return mExternal;
	}

	/** Intents the app started that answer() answered, as the app sent them. */
	public List<Intent> answered() {
		return mAnswered;
	}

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
		// Sent with no flags. A launcher adds FLAG_ACTIVITY_NEW_TASK and brings an existing task
		// to the front, but start() here ignores that, so each launch() builds another instance on
		// top.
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
			if ( ( intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK ) != 0 )
				for ( ActivityController<? extends Activity> c : mStarted )
					c.get().finish();      // a cleared task: the system finishes the activities in it
			Activity front = current();      // paused as the new one comes up, as the system does
			// The front activity is only paused. Android also stops an activity that a full-screen
			// one covers, whereas here onStop runs only for finished activities.
			if ( front != null )
				pause( front );
			// Always a new instance. Launch modes and flags such as FLAG_ACTIVITY_SINGLE_TOP or
			// FLAG_ACTIVITY_CLEAR_TOP are not applied, so this host never calls onNewIntent,
			// unlike Android.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity( cls, new Intent( intent ) ).setup();
			mStarted.add( controller );
			return controller.get();
		}
		catch ( ClassNotFoundException e ) {
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Puts a widget of the provider on the home screen as a launcher does: binds a new widget id to
	 * the provider as its manifest entry and widget XML describe it, and returns the intent that
	 * starts the widget's configure activity (the id is its EXTRA_APPWIDGET_ID).
	 */
	public Intent addWidget( Class<? extends AppWidgetProvider> provider ) throws Exception {
		ComponentName component = new ComponentName( app(), provider );
		ActivityInfo receiver = app().getPackageManager().getReceiverInfo( component, PackageManager.GET_META_DATA );
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = component;
		String ns = "http://schemas.android.com/apk/res/android";
		try ( XmlResourceParser xml = app().getResources().getXml( receiver.metaData.getInt( AppWidgetManager.META_DATA_APPWIDGET_PROVIDER ) ) ) {
			while ( xml.next() != XmlResourceParser.START_TAG ) {
			}
			// Only initialLayout and configure are read from the widget XML. Other attributes,
			// such as updatePeriodMillis, have no effect here, while Android sends periodic
			// updates by them.
			info.initialLayout = xml.getAttributeResourceValue( ns, "initialLayout", 0 );
			info.configure = ComponentName.unflattenFromString( xml.getAttributeValue( ns, "configure" ) );
		}
		ShadowAppWidgetManager widgets = Shadows.shadowOf( AppWidgetManager.getInstance( app() ) );
		widgets.addInstalledProvider( info );
		int id = ++mLastWidgetId;
		widgets.bindAppWidgetId( id, component );
		return new Intent( AppWidgetManager.ACTION_APPWIDGET_CONFIGURE ).setComponent( info.configure )
				.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, id );
	}

	/** Takes a widget off the home screen: its provider gets APPWIDGET_DELETED, as from the system. */
	public void removeWidget( int appWidgetId ) {
		ComponentName provider = AppWidgetManager.getInstance( app() ).getAppWidgetInfo( appWidgetId ).provider;
		// Only the broadcast goes out, so the id stays bound to the provider here. On Android the
		// host deletes the id as well.
		app().sendBroadcast( new Intent( AppWidgetManager.ACTION_APPWIDGET_DELETED ).setComponent( provider )
				.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId ) );
	}

	/** What the home screen shows for a widget (null before the app first updates it). */
	public View widgetView( int appWidgetId ) {
		return Shadows.shadowOf( AppWidgetManager.getInstance( app() ) ).getViewFor( appWidgetId );
	}

	/** Runs the looper and starts what the app starts until the condition holds on the current activity. */
	public Activity runUntil( Predicate<Activity> condition, long timeoutMillis ) throws InterruptedException {
		runUntil( () -> current() != null && condition.test( current() ), timeoutMillis );
		return current();
	}

	/** The same for a condition that needs no shown activity (a widget, a notification, a closed app). */
	public void runUntil( BooleanSupplier condition, long timeoutMillis ) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while ( System.currentTimeMillis() < end ) {
			Shadows.shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 50 ) );
			startNext();
			deliverResults();
			Activity front = current();      // back at the front once those above it finished
			if ( front != null )
				resume( front );
			if ( condition.getAsBoolean() )
				return;
			Thread.sleep( 20 );
		}
		throw new AssertionError( "timed out; current activity: " + current() + ", texts: " + ( current() == null ? "" : texts( current() ) ) );
	}

	/** Starts the next activity the app started, answers it, or keeps it when another app's. */
	private void startNext() throws InterruptedException {
		if ( mStarted.isEmpty() || Shadows.shadowOf( app() ).peekNextStartedActivity() == null )
			return;
		// both lists of started activities are global; the one with the request code is filled last
		// (a start from a context that is no activity is in the first list only)
		ShadowActivity shadow = Shadows.shadowOf( mStarted.get( 0 ).get() );
		ShadowActivity.IntentForResult next;
		for ( int wait = 0; ( next = shadow.getNextStartedActivityForResult() ) == null && wait < 200; wait++ )
			Thread.sleep( 1 );
		Intent intent = Shadows.shadowOf( app() ).getNextStartedActivity();
		int requestCode = next != null ? next.requestCode : -1;
		Activity parent = current();
		ResolveInfo info = app().getPackageManager().resolveActivity( intent, 0 );
		if ( info == null || !app().getPackageName().equals( info.activityInfo.packageName ) ) {
			mExternal.add( new ShadowActivity.IntentForResult( intent, requestCode ) );      // another app's activity: kept, not started
			return;
		}
		Object[] answer = mAnswers.remove( info.activityInfo.name );
		if ( answer != null ) {
			mAnswered.add( intent );
			if ( requestCode >= 0 && parent != null )
				deliver( parent, requestCode, (Integer) answer[0], (Intent) answer[1] );
		}
		else {
			Activity child = start( intent );
			if ( requestCode >= 0 && parent != null )
				mForResult.add( new Object[] { child, parent, requestCode } );
		}
	}

	/**
	 * As the system does: pauses each finished child and hands its result to the activity that
	 * started it for a result (paused meanwhile, then resumed), then stops and destroys finished
	 * activities.
	 */
	private void deliverResults() {
		for ( int i = 0; i < mForResult.size(); i++ ) {
			Object[] entry = mForResult.get( i );
			Activity child = (Activity) entry[0], parent = (Activity) entry[1];
			if ( child.isFinishing() ) {
				mForResult.remove( i-- );
				if ( parent.isDestroyed() )
					continue;
				if ( !child.isDestroyed() )
					pause( child );
				ShadowActivity shadowChild = Shadows.shadowOf( child );
				deliver( parent, (Integer) entry[2], shadowChild.getResultCode(), shadowChild.getResultIntent() );
			}
		}
		for ( ActivityController<? extends Activity> c : mStarted ) {
			if ( c.get().isFinishing() && !c.get().isDestroyed() ) {
				if ( !mPaused.remove( c.get() ) )
					c.pause();
				c.stop().destroy();
			}
		}
	}

	private void deliver( Activity parent, int requestCode, int resultCode, Intent data ) {
		pause( parent );
		// by the recorded request code: ShadowActivity.receiveResult looks it up by intent filter,
		// which is the same for every screen the app starts
		ReflectionHelpers.callInstanceMethod( Activity.class, parent, "dispatchActivityResult",
				ClassParameter.from( String.class, null ), ClassParameter.from( int.class, requestCode ),
				ClassParameter.from( int.class, resultCode ), ClassParameter.from( Intent.class, data ),
				ClassParameter.from( String.class, "ACTIVITY_RESULT" ) );
		if ( !parent.isFinishing() )
			resume( parent );
	}

	/** Pauses the activity unless this host paused it already. */
	private void pause( Activity activity ) {
		if ( mPaused.add( activity ) )
			controllerOf( activity ).pause();
	}

	/** Resumes the activity if this host paused it. */
	private void resume( Activity activity ) {
		if ( mPaused.remove( activity ) )
			controllerOf( activity ).resume();
	}

	/**
	 * The next time the app starts that activity, it is not started: its caller gets this result,
	 * as from the real one (for activities Robolectric cannot run, such as a camera scanner).
	 */
	public void answer( Class<? extends Activity> activity, int resultCode, Intent data ) {
		mAnswers.put( activity.getName(), new Object[] { resultCode, data } );
	}

	/** The activities of that class started so far. */
	public List<Activity> started( Class<? extends Activity> cls ) {
		List<Activity> out = new ArrayList<>();
		for ( ActivityController<? extends Activity> c : mStarted )
			if ( cls.isInstance( c.get() ) )
				out.add( c.get() );
		return out;
	}

	/** The controller that drives an activity this host started (to pause, resume or recreate it), or null. */
	public ActivityController<? extends Activity> controllerOf( Activity activity ) {
		for ( ActivityController<? extends Activity> c : mStarted )
			if ( c.get() == activity )
				return c;
		return null;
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

	/** The texts shown under a view (e.g. a dialog's window), in layout order. */
	public static List<String> texts( View root ) {
		List<String> out = new ArrayList<>();
		collect( root, out );
		return out;
	}

	/** The newest shown dialog with a text the test accepts, or null. */
	public static Dialog dialog( Predicate<String> text ) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for ( int i = dialogs.size() - 1; i >= 0; i-- )
			if ( dialogs.get( i ).isShowing() && texts( dialogs.get( i ) ).stream().anyMatch( text ) )
				return dialogs.get( i );
		return null;
	}

	/** Types into the field: the view itself or the first edit text inside it. */
	public static void type( View field, String text ) {
		EditText edit = find( field, EditText.class );
		if ( edit == null )
			throw new AssertionError( "no edit text in " + field );
		edit.setText( text );
	}

	/** Every view of that type under the root, the root included, shown or not, in layout order. */
	public static <T> List<T> all( View root, Class<T> type ) {
		List<T> out = new ArrayList<>();
		if ( type.isInstance( root ) )
			out.add( type.cast( root ) );
		if ( root instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) root ).getChildCount(); i++ )
				out.addAll( all( ( (ViewGroup) root ).getChildAt( i ), type ) );
		return out;
	}

	/** The first view of that type under the root, the root included, or null. */
	public static <T> T find( View root, Class<T> type ) {
		List<T> found = all( root, type );
		return found.isEmpty() ? null : found.get( 0 );
	}

	/** The texts of every text view under the root, shown or not. */
	public static List<String> allTexts( View root ) {
		List<String> out = new ArrayList<>();
		for ( TextView view : all( root, TextView.class ) )
			out.add( String.valueOf( view.getText() ) );
		return out;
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

	/** The texts of the newest dialog while it shows, in layout order. */
	public static List<String> dialogTexts() {
		Dialog dialog = dialog();
		return dialog != null ? texts( dialog ) : new ArrayList<>();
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

	/** Taps the shown view with that text, or its nearest clickable parent, as a user would (unless it is disabled). */
	public static void click( Activity activity, String text ) {
		click( activity.getWindow().getDecorView(), text );
	}

	/** Taps the view with that text in the dialog, as {@link #click(Activity, String)} does. */
	public static void click( Dialog dialog, String text ) {
		click( dialog.getWindow().getDecorView(), text );
	}

	/** The window of the dialog fragment shown under that tag, or null while none is shown. */
	public static View dialog( Activity activity, String tag ) {
		Fragment fragment = ( (FragmentActivity) activity ).getSupportFragmentManager().findFragmentByTag( tag );
		Dialog dialog = fragment instanceof DialogFragment ? ( (DialogFragment) fragment ).getDialog() : null;
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
	}

	/** The dialog shown last (a popup, a picker, …) while it shows, or null. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The texts a user sees in a dialog, in layout order. */
	public static List<String> texts( Dialog dialog ) {
		return texts( dialog.getWindow().getDecorView() );
	}

	/** Taps the view with that text in the newest dialog, as a user would. */
	public static void clickDialog( String text ) {
		click( ShadowDialog.getLatestDialog(), text );
	}

	/** Taps the view with that text under a view (e.g. a dialog's window), as a user would: a disabled view takes no tap. */
	public static void click( View root, String text ) {
		View view = findByText( root, text );
		if ( view == null )
			throw new AssertionError( "no \"" + text + "\" in " + texts( root ) );
		while ( !view.isClickable() && view.getParent() instanceof View )
			view = (View) view.getParent();
		if ( view.isEnabled() )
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
