/*
 * Hosts one indeterminate loading indicator chosen by a ProgressType, replacing whatever indicator
 * was shown before. setProgressType works only when the resolved base context is an Activity; it
 * clears the frame and builds the new views on that activity's UI thread. Each indicator is sized
 * from dimension resources and centered. Several types layer a circular spinner over a centered
 * icon. Margins are kept in a MarginHelper and reapplied whenever layout params are set.
 */
package com.garlaro.android.ease.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;

import pl.mobiparking.R;

public class ProgressWidget extends FrameLayout implements ViewWidget {

  private MarginHelper mMarginHelper;

  public ProgressWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
    mMarginHelper = new MarginHelper(context);
  }

  @Override
  public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
    // Reapplying stored margins here keeps margins configured before the view was placed in its
    // parent.
    super.setLayoutParams(layoutParams);
    mMarginHelper.applyMargins(this);
  }

  @Override
  public void setMargins(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
    // A negative argument skips that side, leaving the helper's stored value for it unchanged.
    if (leftMargin >= 0)
      mMarginHelper.setLeftMarginValue(leftMargin);
    if (rightMargin >= 0)
      mMarginHelper.setRightMarginValue(rightMargin);
    if (topMargin >= 0)
      mMarginHelper.setTopMarginValue(topMargin);
    if (bottomMargin >= 0)
      mMarginHelper.setBottomMarginValue(bottomMargin);
  }

  @Override
  public void setDisableBottomMargin(boolean bottomDisabled) {
    mMarginHelper.bottomDisabled(bottomDisabled, this);
  }

  @Override
  public void setDisableTopMargin(boolean topDisabled) {
    mMarginHelper.topDisabled(topDisabled, this);
  }

  @Override
  public void setDisableLeftMargin(boolean leftDisabled) {
    mMarginHelper.leftDisabled(leftDisabled, this);
  }

  @Override
  public void setDisableRightMargin(boolean rightDisabled) {
    mMarginHelper.rightDisabled(rightDisabled, this);
  }

  /**
   * Posting through runOnUiThread lets callers on any thread switch the indicator; on the UI
   * thread it runs at once. When the base context is not an Activity nothing runs and the previous
   * indicator stays visible.
   */
  public void setProgressType(final Types.ProgressType progressType) {
    if (getBaseContext() instanceof Activity) {
      ((Activity) getBaseContext()).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Clearing first makes repeated calls replace the indicator instead of stacking views; a
          // null type therefore leaves an empty frame.
          removeAllViews();
          if (progressType != null) {
            // The MATCH_PARENT size is a default that each case overwrites with fixed pixel
            // dimensions; centered gravity keeps the indicator in the middle of a larger frame. A
            // type with no case here leaves the frame empty.
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            switch (progressType) {
              case HORIZONTAL:
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.horizontal_loader_width);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.horizontal_loader_height);
                // Children are built with the unwrapped base context, not the view's own context,
                // so they use that context's resources and theme.
                IndeterminateHorizontalProgressBar horizontalProgressBar = new IndeterminateHorizontalProgressBar(getBaseContext(), null);
                addView(horizontalProgressBar, layoutParams);
                break;
              case CIRCULAR:
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.circular_loader_size);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.circular_loader_size);
                IndeterminateCircularProgressBar progressBar = new IndeterminateCircularProgressBar(getBaseContext(), null);
                addView(progressBar, layoutParams);
                break;
              case MONEY_TRANSFER:
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.money_transfer_progress_width);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.money_transfer_progress_height);
                IndeterminateMoneyTransferProgressBar indeterminateMoneyTransferProgressBar = new IndeterminateMoneyTransferProgressBar(getBaseContext(), null);
                addView(indeterminateMoneyTransferProgressBar, layoutParams);
                break;
              case MONEY_TRANSFER_VERIFICATION:
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.money_transfer_progress_width);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.money_transfer_progress_height);
                // Same class and sizes as MONEY_TRANSFER, but built with the boolean constructor
                // argument true instead of an attribute set.
                IndeterminateMoneyTransferProgressBar indeterminateMoneyTransferVerificationProgressBar = new IndeterminateMoneyTransferProgressBar(getBaseContext(), true);
                addView(indeterminateMoneyTransferVerificationProgressBar, layoutParams);
                break;
              case LOCATION:
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.location_loader_size);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.location_loader_size);
                IndeterminateLocationObtainingProgressBar locationObtainingProgressBar = new IndeterminateLocationObtainingProgressBar(getBaseContext(), null);
                addView(locationObtainingProgressBar, layoutParams);
                break;
              case TAXI:
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.taxi_loader_size);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.taxi_loader_size);
                // The same 0.66f argument is passed for the TAXI, STAR, SEARCH_ICON and PLANE
                // spinners, all sized with the taxi loader dimension.
                IndeterminateCircularProgressBar taxiIndeterminateCircularProgressBar = new IndeterminateCircularProgressBar(getBaseContext(), 0.66f);
                AdjustableImageView taxiImageView = new AdjustableImageView(getBaseContext());
                // TAXI is the only icon case that uses the image untinted; the others go through
                // getColoredIcon.
                taxiImageView.setImageResource(R.drawable.ic_taxi);
                LayoutParams taxiImageLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                taxiImageLayoutParams.gravity = Gravity.CENTER;
                // The icon is added before the spinner, and FrameLayout draws children in order,
                // so the spinner draws over the icon; both are centered.
                addView(taxiImageView, taxiImageLayoutParams);
                addView(taxiIndeterminateCircularProgressBar, layoutParams);
                break;
              case STAR:
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.taxi_loader_size);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.taxi_loader_size);
                IndeterminateCircularProgressBar indeterminateCircularProgressBar = new IndeterminateCircularProgressBar(getBaseContext(), 0.66f);
                LayoutParams iconLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                iconLayoutParams.gravity = Gravity.CENTER;
                // Same layout as TAXI, but the icon is tinted with the emphasized color.
                addView(getColoredIcon(R.drawable.ic_star), iconLayoutParams);
                addView(indeterminateCircularProgressBar, layoutParams);
                break;
              case SEARCH_ICON:
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.taxi_loader_size);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.taxi_loader_size);
                IndeterminateCircularProgressBar searchIconProgressBar = new IndeterminateCircularProgressBar(getBaseContext(), 0.66f);
                LayoutParams searchIconLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                searchIconLayoutParams.gravity = Gravity.CENTER;
                addView(getColoredIcon(R.drawable.ic_progress_search), searchIconLayoutParams);
                addView(searchIconProgressBar, layoutParams);
                break;
              case PLANE:
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.taxi_loader_size);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.taxi_loader_size);
                IndeterminateCircularProgressBar planeProgressBar = new IndeterminateCircularProgressBar(getBaseContext(), 0.66f);
                LayoutParams planeLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                planeLayoutParams.gravity = Gravity.CENTER;
                addView(getColoredIcon(R.drawable.ic_plane), planeLayoutParams);
                addView(planeProgressBar, layoutParams);
                break;
            }
          }
        }
      });
    }
  }

  @Override
  public void setManagedByAdapter(BaseAdapter adapter, ManagingListViewAdapter managingAdapter) {
  }

  /**
   * Builds a centered-icon view whose drawable is recolored to the emphasized color.
   */
  private AdjustableImageView getColoredIcon(int iconId) {
    AdjustableImageView view = new AdjustableImageView(getBaseContext());
    Drawable drawable = ContextCompat.getDrawable(getBaseContext(), iconId);
    // mutate gives this drawable its own state, so the tint does not spread to other users of the
    // same resource; SRC_IN keeps the icon's alpha shape and fills it with the tint color.
    drawable.mutate().setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.emphasized_color),
      PorterDuff.Mode.SRC_IN);
    view.setImageDrawable(drawable);
    return view;
  }

  /**
   * @return Returns the context if it is an activity, otherwise the base context of the context wrapper (or the context itself if it is not a wrapper).
   */
  protected Context getBaseContext() {
    // Unwraps only one level, so setProgressType's Activity check passes for an Activity or a
    // wrapper directly around one; a deeper wrapper chain yields a non-Activity and the indicator
    // is not changed.
    Context context = getContext();
    if (context instanceof Activity) {
      return context;
    }

    return context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : context;
  }
}
