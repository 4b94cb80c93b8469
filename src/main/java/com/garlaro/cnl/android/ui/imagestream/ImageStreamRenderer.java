/*
 * Lays the stream out in 3D and drives frames: each frame the controller updates and then draws,
 * and items ask this class for their placement by position. onSurfaceChanged sets the perspective
 * projection, derives every size and offset from the surface ratio and item aspect, and keeps the
 * projection and viewport so getScreenPoint can map points to view coordinates. Positions count
 * slots from the centre: within -1..1 items ease into place, and beyond that they sit fully turned
 * and evenly spaced.
 */
package com.garlaro.cnl.android.ui.imagestream;

import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.animation.DecelerateInterpolator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class ImageStreamRenderer implements GLSurfaceView.Renderer {
	private static final float ITEMS_MARGIN = 0.1f;
	// 72 degrees are 0.2 part of the circle
	private static final float ITEM_MAX_ROTATION = 72f;
	private static final float ITEMS_MAX_DISTANCE_DIM = 0.5f;
	private static final float ITEMS_SPACING_FACTOR = 0.35f;
	private static final float Z_FAR_FACTOR = 50f;
	private static final float FOV = 60f;

	private ImageStreamController mController;
	private float mZNear;

	private float mItemScreenWidth;
	private float mItemScreenHeight;
	private float mItemsBaseZOffset;
	private float mItemsExtraZOffset;
	private float mItemsSpacing;
	private float mItemsExtraXOffset;
	private float mItemAspect;
	private float mRatio;
	private float mOffsetSpan;
	private float[] mProjectionMatrix = new float[16];
	private int[] mViewport = new int[4];

	private DecelerateInterpolator mDecelerateInterpolator = new DecelerateInterpolator(
			0.7f);

	public ImageStreamRenderer(float itemAspect) {
		mItemAspect = itemAspect;
		mController = new ImageStreamController(this);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		mController.update(gl);
		mController.draw(gl);
	}

	/**
	 * Depth grows linearly with |position| and reaches base + extra at one slot away; draw applies
	 * it negated.
	 */
	protected float calculateItemZOffset(float position) {
		if (position >= 1 || position <= -1) {
			return mItemsBaseZOffset + mItemsExtraZOffset;
		} else {
			return mItemsBaseZOffset + mItemsExtraZOffset * Math.abs(position);
		}
	}

	/**
	 * Gives 1 at the centre, falls linearly to 0.5 at |position| 1 and stays there; for example,
	 * 0.4 gives 0.8.
	 */
	protected float calculateDistanceDim(float position) {
		if (position >= 1 || position <= -1) {
			return ITEMS_MAX_DISTANCE_DIM;
		} else {
			return 1.0f - Math.abs(position) * ITEMS_MAX_DISTANCE_DIM;
		}
	}

	/**
	 * Within one slot the decelerate curve moves an item quickly off centre; beyond that, each
	 * slot adds mItemsSpacing. Both branches give ±mItemsExtraXOffset at ±1, so the path is
	 * continuous.
	 */
	protected float calculateItemXOffset(float position) {
		if (position >= 0) {
			if (position >= 1) {
				return mItemsExtraXOffset + (position - 1) * mItemsSpacing;
			}

			final float interpolatedPos = mDecelerateInterpolator
					.getInterpolation(position);
			return interpolatedPos * mItemsExtraXOffset;
		} else {
			if (position <= -1) {
				return -mItemsExtraXOffset + (position + 1) * mItemsSpacing;
			}

			final float interpolatedPos = mDecelerateInterpolator
					.getInterpolation(-position);
			return -interpolatedPos * mItemsExtraXOffset;
		}
	}

	/**
	 * Angle is -position × 72°, clamped to ±72°, so the two sides turn opposite ways.
	 */
	protected float calculateItemYRotation(float position) {
		if (position >= 0) {
			if (position >= 1) {
				return -ITEM_MAX_ROTATION;
			} else {
				return -position * ITEM_MAX_ROTATION;
			}
		} else {
			if (position <= -1) {
				return ITEM_MAX_ROTATION;
			} else {
				return -position * ITEM_MAX_ROTATION;
			}
		}
	}

	protected float getItemAspect() {
		return mItemAspect;
	}

	/**
	 * Scales a fraction of the screen to world units at the items' depth, since 2 * mRatio * base
	 * / zNear is the visible width there.
	 */
	protected float normalizeSpeed(float speed) {
		return 2 * speed * mRatio * mItemsBaseZOffset / mZNear;
	}

	/**
	 * The 0.8 factors cancel, so this is screenWidth / itemAspect; for example, 800 at aspect 1.6
	 * gives 500.
	 */
	public int getPreferedViewportHeight(int screenWidth) {		
		return (int) (screenWidth * 0.8f / mItemAspect / 0.8f);
	}

	public float getOffsetSpan() {
		return mOffsetSpan;
	}

	public ImageStreamController getController() {
		return mController;
	}

	public float getItemScreenWidth() {
		return mItemScreenWidth;
	}

	public float getItemScreenHeight() {
		return mItemScreenHeight;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);

		mRatio = (float) width / height;
		// Near plane is placed so its half-width mRatio spans a 60° horizontal field of view, with
		// half-height 1.
		mZNear = (float) (((double) mRatio) / Math.tan(Math.toRadians(FOV / 2.0d)));

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustumf(-mRatio, mRatio, -1, 1, mZNear, mZNear * Z_FAR_FACTOR);

		// the visible width at the near plane is 2*mRatio, the height is 2
		float itemWidth = 1.8f * mItemAspect;

		// an item takes at most 80% of the visible width
		float maxItemWidth = mRatio * 2.0f * 0.8f;
		if (itemWidth > maxItemWidth) {
			itemWidth = maxItemWidth;
		}

		// Converts near-plane width to pixels. For an 800x400 surface at aspect 1, ratio is 2,
		// zNear ≈ 3.46, itemWidth is 1.8, and the item is 360 px wide.
		mItemScreenWidth = width * itemWidth / (mRatio * 2.0f);
		mItemScreenHeight = mItemScreenWidth / mItemAspect;

		// Distance at which the quad, 2·aspect wide in the world, projects to itemWidth on the
		// near plane; 3.85 in the example.
		mItemsBaseZOffset = mItemAspect * 2.0f * mZNear / itemWidth;
		mItemsExtraZOffset = (float) (mItemAspect * Math.sin(Math.toRadians(ITEM_MAX_ROTATION)));
		// Gap worth 0.35 item widths on screen, in world units at base depth; 0.7 in the example.
		mItemsSpacing = itemWidth * ITEMS_SPACING_FACTOR * mItemsBaseZOffset / mZNear;
		mItemsExtraXOffset = (float) (mItemsSpacing + mItemAspect * (1 - Math.cos(Math.toRadians(ITEM_MAX_ROTATION))));		
		// Visible slots: one centre item plus the spacings that fit in the remaining visible width
		// at base depth; (4.44 - 2) / 0.7 + 1 ≈ 4.49 in the example.
		mOffsetSpan = 1.0f + (2.0f * mRatio * mItemsBaseZOffset / mZNear - 2.0f * mItemAspect) / mItemsSpacing;	
		
		final GL11 gl11 = (GL11)gl;
		// Kept for getScreenPoint, which has valid values only after the first surface change.
		gl11.glGetFloatv(GL11.GL_PROJECTION_MATRIX, mProjectionMatrix, 0);
		gl11.glGetIntegerv(GL11.GL_VIEWPORT, mViewport, 0);
		
		getController().invalidateDescriptorsImages();
	}
	
	protected void getScreenPoint(float worldX, float worldY, float worldZ, float[] modelViewMatrix, float[] screenCoord ){				
		gluProject(worldX, worldY, worldZ, modelViewMatrix, mProjectionMatrix, mViewport, screenCoord);
		// GL window y counts up from the bottom, while view coordinates count down from the top.
		screenCoord[1] = mViewport[3] - screenCoord[1]; //y coord
	}

	/**
	 * Object-to-window projection as in GLU gluProject: modelview, then projection, divide by w,
	 * then map to the viewport. Returns 0 and leaves win unchanged when w is 0.
	 */
	private static int gluProject(float objX, float objY, float objZ,
			  float[] model, float[] proj, int[] view, float[] win) {
		final float[] tempData = new float[4];
		final float[] inVec = new float[4];

		inVec[0] = objX;
		inVec[1] = objY;
		inVec[2] = objZ;
		inVec[3] = 1.0f;

		Matrix.multiplyMV(tempData, 0, model, 0, inVec, 0);
		Matrix.multiplyMV(inVec, 0, proj, 0, tempData, 0);

		if (inVec[3] == 0.0)
		return 0;

		inVec[0] /= inVec[3];
		inVec[1] /= inVec[3];
		inVec[2] /= inVec[3];
		// Map x, y and z to range 0-1
		inVec[0] = inVec[0] * 0.5f + 0.5f;
		inVec[1] = inVec[1] * 0.5f + 0.5f;
		inVec[2] = inVec[2] * 0.5f + 0.5f;
		// Map x,y to viewport
		inVec[0] = inVec[0] * view[2] + view[0];
		inVec[1] = inVec[1] * view[3] + view[1];
		win[0] = inVec[0];
		win[1] = inVec[1];
		win[2] = inVec[2];
		return 1;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_DEPTH_TEST);
	}

}
