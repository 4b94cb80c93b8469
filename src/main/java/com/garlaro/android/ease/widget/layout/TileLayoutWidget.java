/*
 * Builds a scrollable grid of image tiles from Tile definitions and routes each tile tap to the
 * hosting activity. The constructor creates one image view per tile inside a RelativeLayout,
 * without sizing any of them. onMeasure then turns each tile's grid position and span into pixel
 * margins and sizes, using unit cells derived from this view's measured size. Tiles on the grid
 * edges get extra margin so that the outer gaps match the gaps between tiles.
 */
package com.garlaro.android.ease.widget.layout;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.layout.Tile;
import com.garlaro.android.ease.widget.view.AdjustableImageView;
import com.garlaro.android.ease.widget.view.ImageWidget;

import java.util.ArrayList;

import pl.mobiparking.R;

public class TileLayoutWidget extends ScrollView {

    /**
     * Kept in the same order as mImageViews, because onMeasure reads mTiles[i] for the i-th view.
     */
    private Tile[] mTiles;
    private ArrayList<AdjustableImageView> mImageViews = new ArrayList<>();

    private boolean mLandscape;
    /**
     * Pixel gap each tile keeps on every side, so two neighbouring tiles end up 2 * mTileMargin
     * apart.
     */
    private int mTileMargin;

    private Types.UIGeneration mUIGeneration;

    public TileLayoutWidget(Context context, Tile[] tiles, boolean landscape, Types.UIGeneration uiGeneration) {
        super(context, null);

        mLandscape = landscape;
        mTiles = tiles;
        mTileMargin = getResources().getDimensionPixelSize(R.dimen.tile_margin);
        mUIGeneration = uiGeneration;

        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout container = new RelativeLayout(context);
        container.setLayoutParams(layoutParams);
        container.setGravity(Gravity.LEFT | Gravity.TOP);

        // Children are added here with no size or position; both are assigned later, in onMeasure.
        layoutTiles(container, mTiles);

        addView(container);
    }

    private void layoutTiles(RelativeLayout parent, Tile[] tiles){
        if(tiles != null) {
            for (int i = 0; i < tiles.length; i++) {
                ImageWidget imageWidget = new ImageWidget(getContext(), null);
                imageWidget.setUIGeneration(mUIGeneration);
                imageWidget.setType(Types.ImageWidgetType.TILE);
                imageWidget.setImage(tiles[i].getContentImage());
                // Tiles without an action get no click listener.
                if(tiles[i].getAction() != null) {
                    final Action action = tiles[i].getAction();
                    imageWidget.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The context is looked up at click time, and the action runs only
                            // when it resolves to an EASEActivity; in any other case the tap does
                            // nothing.
                            Context context = getBaseContext();
                            if (context instanceof EASEActivity) {
                                ((EASEActivity) context).executeAction(action);
                            }
                        }
                    });
                }
                mImageViews.add(imageWidget);
                parent.addView(imageWidget);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass gives the scroll view its own measured width and height, which the unit
        // cell sizes are derived from.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int vTiles = getContext().getResources().getInteger(R.integer.VERTICAL_TILES_NUM);
        int hTiles = getContext().getResources().getInteger(R.integer.HORIZONTAL_TILES_NUM);

        // In portrait the width is split into HORIZONTAL_TILES_NUM columns and the visible height
        // into VERTICAL_TILES_NUM rows; landscape swaps the two counts. For example, a width of
        // 1000 px over 4 columns gives a unitWidth of 250.
        float unitWidth = (float) getMeasuredWidth() / (mLandscape ? vTiles : hTiles);
        float unitHeight = (float) getMeasuredHeight() / (mLandscape ? hTiles : vTiles);
        int maxTileHeight = getMaxTilesHeight(mTiles);

        for(int i=0; i<mImageViews.size(); i++){
            // The size spans the tile's units, minus one margin on each side. With unitWidth 250,
            // a tile 2 units wide and a margin of 8, the width is 500 - 16 = 484.
            int width = Math.round(mTiles[i].getWidth() * unitWidth - mTileMargin*2);
            int height = Math.round(mTiles[i].getHeight() * unitHeight - mTileMargin*2);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mImageViews.get(i).getLayoutParams();
            if (params == null) {
                params = new ViewGroup.MarginLayoutParams(width, height);
            }

            params.width = width;
            params.height = height;

            // The offset is the tile's unit position plus its own margin, truncated to whole
            // pixels.
            params.leftMargin = (int) (mTiles[i].getPosX() * unitWidth + mTileMargin);
            params.topMargin = (int) (mTiles[i].getPosY() * unitHeight + mTileMargin);

            // A tile on the left edge gets a second margin on its outer side and is narrowed by
            // the same amount, so the outer gap equals the 2 * mTileMargin gap between neighbours.
            if(mTiles[i].getPosX() == 0){
                params.leftMargin += mTileMargin;
                params.width -= mTileMargin;
            }
            if(mTiles[i].getPosX() + mTiles[i].getWidth() >= (mLandscape ? vTiles : hTiles)){
                params.width -= mTileMargin;
            }
            if(mTiles[i].getPosY() == 0){
                params.topMargin += mTileMargin;
                params.height -= mTileMargin;
            }
            // The bottom edge is the lowest tile bottom, not the visible height, because the grid
            // can be taller than the scroll view.
            if(mTiles[i].getPosY() + mTiles[i].getHeight() >= maxTileHeight){
                params.height -= mTileMargin;
            }
            mImageViews.get(i).setLayoutParams(params);
        }
        // This second pass measures the children again with the layout params set above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns the largest posY + height over all tiles, in grid units. It returns 0 for a null or
     * empty array.
     */
    private int getMaxTilesHeight(Tile[] tiles) {
        int result = 0;
        if(tiles != null) {
            for (int i = 0; i < tiles.length; i++) {
                result = Math.max(tiles[i].getPosY() + tiles[i].getHeight(), result);
            }
        }
        return result;
    }

    /**
     * Returns the context itself when it is an Activity; otherwise it unwraps a ContextWrapper by
     * exactly one level.
     */
    protected Context getBaseContext() {
        Context context = getContext();
        if(context instanceof Activity) {
            return context;
        } else if(context instanceof ContextWrapper) {
            return ((ContextWrapper)context).getBaseContext();
        }
        return context;
    }
}
