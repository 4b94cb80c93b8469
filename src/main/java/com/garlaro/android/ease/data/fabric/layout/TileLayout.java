/*
 * Layout chosen by the "className" value ".TileLayout". It holds two independent Tile arrays, one
 * for portrait and one for landscape.
 */
package com.garlaro.android.ease.data.fabric.layout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".TileLayout")
public class TileLayout extends Layout {

    /**
     * Either array may be null when the JSON omits it; nothing copies one orientation's tiles into
     * the other.
     */
    private Tile[] mContentPortrait;
    private Tile[] mContentLandscape;

    public void setContentPortrait(Tile[] pContentPortrait) {
        mContentPortrait = pContentPortrait;
    }

    public void setContentLandscape(Tile[] pContentLandscape) {
        mContentLandscape = pContentLandscape;
    }

    public Tile[] getContentPortrait() {
        return mContentPortrait;
    }

    public Tile[] getContentLandscape() {
        return mContentLandscape;
    }

}
