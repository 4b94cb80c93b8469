/*
 * Stand-in for the system's surfaces under Robolectric, whose SurfaceView never gets one: as the
 * system does, a SurfaceView gets surfaceCreated and surfaceChanged once its window has laid it out
 * at a size (surfaceChanged again when the size changes) and surfaceDestroyed when it leaves the
 * window; lockCanvas draws into a bitmap the size of the view, kept as the surface's last frame.
 * Used as a shadow: @Config(shadows = SurfaceStub.class).
 */
package apistub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements( SurfaceView.class )
public class SurfaceStub extends ShadowSurfaceView {

	private final Holder holder = new Holder();
	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::laidOut;
	private boolean created;

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		realView.getViewTreeObserver().addOnGlobalLayoutListener( layoutListener );
		realView.addOnAttachStateChangeListener( new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow( View v ) {
			}

			@Override
			public void onViewDetachedFromWindow( View v ) {
				v.removeOnAttachStateChangeListener( this );
				v.getViewTreeObserver().removeOnGlobalLayoutListener( layoutListener );
				if ( created ) {
					created = false;
					for ( SurfaceHolder.Callback callback : holder.getCallbacks().toArray( new SurfaceHolder.Callback[0] ) )
						callback.surfaceDestroyed( holder );
				}
			}
		} );
	}

	private void laidOut() {
		int width = realView.getWidth(), height = realView.getHeight();
		if ( width <= 0 || height <= 0 || !realView.isShown() )
			return;
		if ( !created ) {
			created = true;
			for ( SurfaceHolder.Callback callback : holder.getCallbacks().toArray( new SurfaceHolder.Callback[0] ) )
				callback.surfaceCreated( holder );
		}
		Bitmap frame = holder.frame;
		if ( frame == null || frame.getWidth() != width || frame.getHeight() != height ) {
			holder.frame = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
			for ( SurfaceHolder.Callback callback : holder.getCallbacks().toArray( new SurfaceHolder.Callback[0] ) )
				callback.surfaceChanged( holder, PixelFormat.RGBA_8888, width, height );
		}
	}

	/** The last frame drawn on the surface, or null before it has a size. */
	public Bitmap frame() {
		return holder.frame;
	}

	private static class Holder extends FakeSurfaceHolder {
		volatile Bitmap frame;

		@Override
		public Canvas lockCanvas() {
			return lockCanvas( null );
		}

		@Override
		public Canvas lockCanvas( Rect dirty ) {
			Bitmap bitmap = frame;
			// Ignores dirty and keeps drawing after surfaceDestroyed; Android clips to dirty and
			// returns null once the surface is destroyed.
			return bitmap == null ? null : new Canvas( bitmap );
		}

		@Override
		public Rect getSurfaceFrame() {
			Bitmap bitmap = frame;
			// Null before the first size; Android always gives a Rect here.
			return bitmap == null ? null : new Rect( 0, 0, bitmap.getWidth(), bitmap.getHeight() );
		}
	}
}
