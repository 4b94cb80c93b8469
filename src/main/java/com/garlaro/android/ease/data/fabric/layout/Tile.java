/*
 * One tile of a TileLayout: an integer position and size, an Action, a content Image, a title and
 * a Types.TileType. It has no "className" tag, so array elements are always read as Tile, and
 * setters store values without checks.
 */
package com.garlaro.android.ease.data.fabric.layout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Tile {

    public void setPosX(int pPosX) {
        mPosX = pPosX;
    }

    public void setPosY(int pPosY) {
        mPosY = pPosY;
    }

    public void setWidth(int pWidth) {
        mWidth = pWidth;
    }

    public void setHeight(int pHeight) {
        mHeight = pHeight;
    }

    /**
     * Stores the reference as given; a null action is accepted.
     */
    public void setAction(Action pAciton) {
        mAciton = pAciton;
    }

    public void setContentImage(Image pContentImage) {
        mContentImage = pContentImage;
    }

    public int getPosX() {
        return mPosX;
    }

    public int getPosY() {
        return mPosY;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public Action getAction() {
        return mAciton;
    }

    public Image getContentImage() {
        return mContentImage;
    }

    /**
     * Position and size are plain ints with no range check, so missing values read as 0 and
     * negative values are kept; nothing here relates them to a grid size or to other tiles.
     */
    private int mPosX;
    private int mPosY;
    private int mWidth;
    private int mHeight;
    private Action mAciton;
    private Image mContentImage;
    private String mTitle;
    /**
     * Null when the JSON omits the type, since no default is set.
     */
    private Types.TileType mType;

    public String getTitle() {
        return mTitle;
    }

    public Types.TileType getType() {
        return mType;
    }

    public void setTitle(String pTitle) {
        mTitle = pTitle;
    }

    public void setType(Types.TileType pType) {
        mType = pType;
    }

}
