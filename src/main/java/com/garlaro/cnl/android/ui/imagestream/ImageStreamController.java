/*
 * Drives an OpenGL image carousel. A float offset says which item sits at the center, and each
 * item is drawn at its distance i minus that offset. Touch handlers either shift the offset
 * directly or start an aligning or flinging animation, which update advances each frame along with
 * at most one texture upload before draw renders the visible items. Images are requested from the
 * adapter only while the stream is steady; its success callback queues the position on a
 * concurrent queue that update drains. Per-position descriptors hold the texture, its cut
 * fractions, the fade-in start time and the model-view matrix shared by drawing and hit testing.
 */
package com.garlaro.cnl.android.ui.imagestream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLUtils;
import android.util.FloatMath;
import android.util.SparseArray;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.nio.IntBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.opengles.GL10;

public class ImageStreamController {

    private enum AlignType {
        ROUND, FLOOR, CEIL
    }

    /**
     * requestImage reports through the listener; after onSuccess, update calls demandImage for
     * that position with the same size and config to fetch the bitmap.
     */
    public interface ImageItemsAdatper {

        interface IImageStreamLoadingListener {
            public void onSuccess(int position);

            public void onError(int position);
        }

        public void requestImage(int position, int reqWidth, int reqHeight, Bitmap.Config reqConfig, IImageStreamLoadingListener listener);

        public Bitmap demandImage(int position, int reqWidth, int reqHeight, Bitmap.Config reqConfig);

        public Bitmap getPlaceholderBitmap(int reqWidth, int reqHeight);

        public int getCount();

    }

    /**
     * Durations are in milliseconds, since they divide differences of System.currentTimeMillis.
     */
    private static final long ALIGNING_DURATION = 300L;
    private static final long IMAGE_FIRST_SHOW_DURATION = 300L;
    /**
     * Offset units per millisecond squared, used to work out where a fling stops.
     */
    private static final float FLINGING_DECELERATION = 0.0001F;
    private static final float IMAGE_HIGHLIGHT_FACTOR = 0.1F;

    private ImageStreamController.ImageItemsAdatper mAdapter;
    /**
     * Positions whose images the adapter reported ready; filled from the adapter's callback and
     * drained one per update, hence a concurrent queue.
     */
    private ConcurrentLinkedQueue<Integer> mBitmapsToLoad;
    private ImageStreamRenderer mRenderer;
    private ImageStreamState mState;

    /**
     * Rounded, clamped center position last reported to onCenterItemChanged; compared after each
     * offset change so the listener fires only when it changes.
     */
    private int mCurrentPosition;

    private ImageStreamView.ImageStreamListener mImageStreamListener;

    /**
     * Float index of the centered item; setOffset and addToOffset keep it within [-1, count], one
     * item of overscroll past each end.
     */
    private float mCurrentOffset;
    /**
     * -1 means no item is highlighted.
     */
    private int mHighlightedImageIndex = -1;

    /**
     * 0 means the placeholder texture has not been uploaded yet, which processTextureLoading
     * checks on every call.
     */
    private int mPlaceholderTexId;
    private float mPlaceholderAspect;
    private float mPlaceholderWidthCut;
    private float mPlaceholderHeightCut;

    /**
     * Start time and start and end offset drive proceedOffsetInterpolation for both animations;
     * start speed and duration are set only by a fling.
     */
    private long mInterpolationStartTime;
    private float mInterpolationStartOffset;
    private float mInterpolationEndOffset;
    private float mInterpolationStartSpeed;
    private float mInterpolationDuration;
    private Interpolator mAligningInterpolator;
    private Interpolator mImageFirstShowInterpolator;
    private SparseArray<ItemDescriptor> mItemDescriptors = new SparseArray<ItemDescriptor>();
    /**
     * One-slot buffer reused for both glGenTextures and glDeleteTextures.
     */
    private IntBuffer mTexturesIdsBuffer;

    /**
     * Single item renderer reused for every visible position; draw resets its state before each
     * one.
     */
    private ImageStreamItem mDrawItem;

    private ImageStreamController.ImageItemsAdatper.IImageStreamLoadingListener mImageStreamLoaderListener = new ImageItemsAdatper.IImageStreamLoadingListener() {

        @Override
        public void onSuccess(int position) {
            // Only the position is queued; the bitmap is fetched later through demandImage. A
            // position reported twice is uploaded twice, each upload replacing the previous
            // texture.
            mBitmapsToLoad.offer(position);
        }

        @Override
        public void onError(int position) {

        }
    };

    /**
     * Starts STEADY with no adapter; setAdapter must be called before draw, which reads the count
     * without a null check.
     */
    public ImageStreamController(ImageStreamRenderer renderer) {
        mState = ImageStreamState.STEADY;
        mAligningInterpolator = new DecelerateInterpolator(1.0F);
        mImageFirstShowInterpolator = new AccelerateInterpolator();
        mBitmapsToLoad = new ConcurrentLinkedQueue<Integer>();
        mTexturesIdsBuffer = IntBuffer.allocate(1);
        mRenderer = renderer;
        mDrawItem = new ImageStreamItem(renderer);
    }

    /**
     * Repeats glGenTextures until it yields a positive id, because 0 is used throughout this class
     * to mean no texture.
     */
    private int getNextTextureId(GL10 GLContext) {
        int textureId = 0;
        while (textureId <= 0) {
            GLContext.glGenTextures(1, mTexturesIdsBuffer);
            textureId = mTexturesIdsBuffer.get(0);
        }
        return textureId;
    }

    /**
     * Call once per frame before draw: it first advances any running animation, then uploads at
     * most one texture.
     */
    public void update(GL10 GLContext) {
        proceedOffsetInterpolation();
        processTextureLoading(GLContext);
    }

    /**
     * Each call does a single upload: the placeholder while it is missing, otherwise at most one
     * queued position, spreading GL work across frames. w and h are the item's screen size rounded
     * to pixels.
     */
    private void processTextureLoading(GL10 GLContext) {

        int w = Math.round(mRenderer.getItemScreenWidth());
        int h = Math.round(mRenderer.getItemScreenHeight());

        if (mAdapter == null) {
            return;
        }

        Bitmap bitmap = null;

        if (mPlaceholderTexId == 0) {
            bitmap = mAdapter.getPlaceholderBitmap(w, h);
        }

        // Textures are padded to a power of two and the image centered in them. For a 300 x 200
        // bitmap: tw = 256 << 1 = 512, th = 128 << 1 = 256, and it is drawn at (106, 28). A size
        // that is already a power of two doubles, e.g. 256 becomes 512.
        if (bitmap != null) {
            int tw = Integer.highestOneBit(w) << 1;
            int th = Integer.highestOneBit(h) << 1;
            Bitmap textureBitmap = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(textureBitmap);
            canvas.drawBitmap(bitmap, (tw - bitmap.getWidth()) / 2, (th - bitmap.getHeight()) / 2, null);

            int textuteId = getNextTextureId(GLContext);
            GLContext.glBindTexture(GL10.GL_TEXTURE_2D, textuteId);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textureBitmap, 0);
            GLContext.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLContext.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLContext.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLContext.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

            // Cuts are the fraction of the texture the image covers, with 4 extra texels in the
            // divisor: 300 / 516 ≈ 0.581 wide and 200 / 260 ≈ 0.769 high in the example above. The
            // placeholder's cuts use the requested screen size, not the bitmap's.
            mPlaceholderTexId = textuteId;
            mPlaceholderAspect = (float)tw / (float)th;
            mPlaceholderWidthCut = (float)w / (float)(tw + 4);
            mPlaceholderHeightCut = (float)h / (float)(th + 4);
        } else {

            // Also reached when the adapter returns no placeholder, so queued images still load;
            // the placeholder is asked for again on the next call.
            Integer position = mBitmapsToLoad.poll();

            if (position != null) {
                // NOTE hope image will not be recycled here...

                bitmap = mAdapter.demandImage(position, w, h, Bitmap.Config.ARGB_8888);

                if (bitmap != null) {
                    // Sized from the bitmap the adapter returned, which may differ from the
                    // requested w and h.
                    int tw = Integer.highestOneBit(bitmap.getWidth()) << 1;
                    int th = Integer.highestOneBit(bitmap.getHeight()) << 1;
                    Bitmap textureBitmap = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(textureBitmap);
                    canvas.drawBitmap(bitmap, (tw - bitmap.getWidth()) / 2, (th - bitmap.getHeight()) / 2, null);

                    int textuteId = getNextTextureId(GLContext);
                    GLContext.glBindTexture(GL10.GL_TEXTURE_2D, textuteId);
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textureBitmap, 0);
                    GLContext.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                    GLContext.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                    GLContext.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                    GLContext.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

                    // Any earlier texture id on this descriptor is deleted before being
                    // overwritten.
                    ItemDescriptor descriptor = getDescriptor(position);
                    // textureAspect describes the padded texture and imageAspect the bitmap
                    // itself; draw passes both to setTextureId. imageFirstShowTime is not reset,
                    // so a replaced texture does not fade in again.
                    if (descriptor.textureId != 0) {
                        mTexturesIdsBuffer.put(0, descriptor.textureId);
                        GLContext.glDeleteTextures(1, mTexturesIdsBuffer);
                    }
                    descriptor.textureId = textuteId;
                    descriptor.textureAspect = (float)tw / (float)th;
                    descriptor.imageAspect = (float)bitmap.getWidth() / (float)bitmap.getHeight();
                    descriptor.widthCut = (float)bitmap.getWidth() / (float)(tw + 4);
                    descriptor.heightCut = (float)bitmap.getHeight() / (float)(th + 4);
                }
            }
        }
    }

    /**
     * Moves the offset along a decelerating curve; flings use their computed duration, aligning
     * uses ALIGNING_DURATION. Example: aligning from 2.6 to 3.0, 150 ms in, gives fraction 0.5,
     * interpolated to 1 - 0.5^2 = 0.75, so offset 2.9. Once the fraction reaches 1 the state
     * returns to STEADY and the offset lands exactly on the end value.
     */
    private void proceedOffsetInterpolation() {
        if (mState == ImageStreamState.ALIGNING || mState == ImageStreamState.FLINGING) {
            // The float fling duration is truncated to whole milliseconds.
            long duration = mState == ImageStreamState.FLINGING ? (long) mInterpolationDuration
                    : ALIGNING_DURATION;
            float deltaTime = (float) (System.currentTimeMillis() - mInterpolationStartTime)
                    / duration;
            if (deltaTime < 1.0F) {
                setOffset(mInterpolationStartOffset + mAligningInterpolator.getInterpolation(deltaTime)
                        * (mInterpolationEndOffset - mInterpolationStartOffset));
            } else {
                mState = ImageStreamState.STEADY;
                setOffset(mInterpolationEndOffset);
            }
        }
    }

    public void draw(GL10 GLContext) {
        // Default GL clean buffers.
        GLContext.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        GLContext.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);

        GLContext.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        int count = mAdapter.getCount();

        // Items up to lastPosition either side of the center are drawn. For a span of 3,
        // lastPosition = ceil(3.5) = 4; at offset 5.3 the range runs from (int) 1.3 = 1 to (int)
        // 9.3 = 9 exclusive, then is clamped to [0, count).
        int lastPosition = (int) Math.ceil(2.0F + mRenderer.getOffsetSpan() / 2.0F);

        int minIndex = (int) (mCurrentOffset - lastPosition);
        int maxIndex = (int) (mCurrentOffset + lastPosition);

        if (minIndex < 0) {
            minIndex = 0;
        }

        if (maxIndex > count) {
            maxIndex = count;
        }

        for (int i = minIndex; i < maxIndex; i++) {

            // Resets the shared item so a texture, opacity or highlight set for the previous index
            // does not carry over.
            mDrawItem.cleanTextureId();
            mDrawItem.setPlaceholderTextureId(mPlaceholderTexId, mPlaceholderAspect, mPlaceholderWidthCut, mPlaceholderHeightCut);
            mDrawItem.setOpacity(0.0F);
            mDrawItem.setLightenedFactor(0.0F);

            if (mAdapter != null) {

                ItemDescriptor descriptor = getDescriptor(i);

                // Each position is requested once and only while steady, so items passed during a
                // scroll or fling fire no requests; invalidateDescriptorsImages clears the flag to
                // request again.
                if (!descriptor.imageRequested) {
                    if (mState == ImageStreamState.STEADY) {
                        descriptor.imageRequested = true;
                        mAdapter.requestImage(i,
                                Math.round(mRenderer.getItemScreenWidth()),
                                Math.round(mRenderer.getItemScreenHeight()),
                                Bitmap.Config.ARGB_8888, mImageStreamLoaderListener);
                    }
                } else {

                    if (descriptor.textureId != 0) {
                        // The first frame a texture is available only records the time and leaves
                        // opacity 0; later frames fade in along an accelerating curve, e.g. 150 ms
                        // in gives 0.5^2 = 0.25.
                        if (descriptor.imageFirstShowTime == 0L) {
                            descriptor.imageFirstShowTime = System.currentTimeMillis();
                        } else {
                            float deltaTime = (float)(System.currentTimeMillis() - descriptor.imageFirstShowTime)
                                    / IMAGE_FIRST_SHOW_DURATION;
                            if (deltaTime < 1.0F) {
                                mDrawItem.setOpacity(mImageFirstShowInterpolator.getInterpolation(deltaTime));
                            } else {
                                mDrawItem.setOpacity(1.0F);
                            }
                        }
                        mDrawItem.setTextureId(descriptor.textureId, descriptor.textureAspect, descriptor.imageAspect, descriptor.widthCut, descriptor.heightCut);
                    }
                }

                if (i == mHighlightedImageIndex) {
                    mDrawItem.setLightenedFactor(IMAGE_HIGHLIGHT_FACTOR);
                }

                // Signed distance from the center in items; the matrix passed with it is the one
                // checkSelected later uses for hit testing.
                float offset = i - mCurrentOffset;
                mDrawItem.draw(GLContext, offset, descriptor.modelViewMatrix);
            }
        }
        GLContext.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        return;
    }

    /**
     * Jumps without animation, clamped to [0, count - 1]; with an empty adapter this gives -1,
     * which setOffset accepts as the minimum offset.
     */
    public void setPosition(int position) {
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getCount();
        if (position < 0) {
            position = 0;
        }
        if (position >= count) {
            position = count - 1;
        }
        setOffset(position);
    }

    /**
     * Rounds then clamps to [0, count - 1]: offset 2.5 gives 3, offset -0.8 rounds to -1 and is
     * raised to 0.
     */
    public int getPosition() {
        return (int) alignOffset(mCurrentOffset, AlignType.ROUND);
    }

    /**
     * Snaps to the nearest item only when steady; if a fling has set FLINGING, that animation is
     * left running. The press highlight is cleared in either case.
     */
    public void userMoveFinished(float x, float y) {
        // TODO x,y
        if (mState == ImageStreamState.STEADY) {
            align();
        }
        mHighlightedImageIndex = -1;
    }

    /**
     * Going STEADY halts any animation and leaves the offset where it is, so a finger down stops a
     * moving stream in place.
     */
    public void userTouchScreen(float x, float y) {
        // TODO x,y
        stopInterpolations();
    }

    /**
     * draw lightens this index; -1 if nothing is hit.
     */
    public void userShowPress(float x, float y) {
        mHighlightedImageIndex = getSelectedImageIndex(x, y);
    }

    /**
     * While steady, a tap animates the tapped item to the center, and if it already was the center
     * item onImageItemSelected also fires. Taps during an animation are ignored.
     */
    public void userTap(float x, float y) {
        if (mState == ImageStreamState.STEADY) {
            int index = getSelectedImageIndex(x, y);
            if (index >= 0) {
                mInterpolationStartTime = System.currentTimeMillis();
                mInterpolationStartOffset = mCurrentOffset;
                mInterpolationEndOffset = index;
                mState = ImageStreamState.ALIGNING;

                if (index == mCurrentPosition && mImageStreamListener != null) {
                    mImageStreamListener.onImageItemSelected(index);
                }
            }
        }
        return;
    }

    /**
     * Searches a narrower window than draw, ceil(1 + span / 2) items each side, from the middle
     * upward and then downward, so when projected quads overlap the first match in this order
     * wins. For a span of 3 at offset 5.3: itemsDraw = 3, range 2 to 8, c = 5, checked as 5, 6, 7,
     * then 4, 3, 2.
     */
    private int getSelectedImageIndex(float x, float y) {
        float itemVertices[][] = new float[4][];
        for (int i = 0; i < 4; i++) {
            itemVertices[i] = new float[3];
        }

        int itemsDraw = (int) Math.ceil(1.0F + mRenderer.getOffsetSpan() / 2.0F);
        int imageStreamSize = mAdapter.getCount();
        int minIndex = (int) (mCurrentOffset - itemsDraw);
        int maxIndex = (int) (mCurrentOffset + itemsDraw);

        int c = (minIndex + maxIndex) / 2;
        int i = c;
        while (i < maxIndex) {
            if (i < imageStreamSize && checkSelected(i, x, y, itemVertices)) {
                return i;
            }
            i++;
        }

        i = c - 1;
        while (i >= minIndex) {
            if (i >= 0 && checkSelected(i, x, y, itemVertices)) {
                return i;
            }
            i--;
        }

        return -1;
    }

    /**
     * Projects the corners (±item aspect, ±1) through the descriptor's stored model-view matrix,
     * then accepts the point only if it lies strictly on the same side of all four edges taken in
     * order; a point on an edge is rejected. An index never drawn gets a fresh descriptor here
     * with an all-zero matrix.
     */
    private boolean checkSelected(int index, float x, float y, float vertices[][]) {
        ItemDescriptor descriptor = getDescriptor(index);
        float left = -mRenderer.getItemAspect();
        float right = mRenderer.getItemAspect();
        float top = 1.0F;
        float bottom = -1.0F;

        mRenderer.getScreenPoint(left, top, 0.0F, descriptor.modelViewMatrix, vertices[0]);
        mRenderer.getScreenPoint(left, bottom, 0.0F, descriptor.modelViewMatrix, vertices[1]);
        mRenderer.getScreenPoint(right, bottom, 0.0F, descriptor.modelViewMatrix, vertices[2]);
        mRenderer.getScreenPoint(right, top, 0.0F, descriptor.modelViewMatrix, vertices[3]);

        return (signedEdgeArea(x, y, vertices[0][0], vertices[0][1], vertices[1][0], vertices[1][1]) < 0.0F
                && signedEdgeArea(x, y, vertices[1][0], vertices[1][1], vertices[2][0], vertices[2][1]) < 0.0F
                && signedEdgeArea(x, y, vertices[2][0], vertices[2][1], vertices[3][0], vertices[3][1]) < 0.0F && signedEdgeArea(x,
                y, vertices[3][0], vertices[3][1], vertices[0][0], vertices[0][1]) < 0.0F);
    }

    /**
     * Cross product of the edge from (x2, y2) to (x3, y3) with the vector to the point (x1, y1);
     * its sign gives the side. Example: edge (0, 0) to (0, 1), point (1, 0.5): 0.5 · 0 − 1 · 1 =
     * −1.
     */
    private float signedEdgeArea(float x1, float y1, float x2, float y2, float x3, float y3) {
        return (y1 - y2) * (x3 - x2) - (x1 - x2) * (y3 - y2);
    }

    /**
     * Descriptors are created on first use and nothing here removes them.
     */
    private ItemDescriptor getDescriptor(int position) {
        ItemDescriptor descriptor = mItemDescriptors.get(position);
        if (descriptor == null) {
            descriptor = new ItemDescriptor();
            mItemDescriptors.put(position, descriptor);
        }
        return descriptor;
    }

    /**
     * Only the request flags are cleared. While a flag is clear draw shows no texture for that
     * item; once the request is reissued the kept texture is drawn again until a new upload
     * replaces it.
     */
    protected void invalidateDescriptorsImages() {
        if (mItemDescriptors != null) {
            int i = 0;
            while (i < mItemDescriptors.size()) {
                mItemDescriptors.valueAt(i).imageRequested = false;
                i++;
            }
        }
    }

    /**
     * Within one item of either end (offset below 0 or above count - 1) a fling just aligns.
     * Otherwise the velocity is scaled by the span, divided by 1000 and by the span's cube root
     * into a speed in offset per millisecond, with the sign flipped so a negative velocity moves
     * toward higher indices.
     */
    public void userFlinged(float velocityX) {
        if (mCurrentOffset < getMinOffset() + 1.0F) {
            align();
            return;
        } else if (mCurrentOffset > getMaxOffset() - 1.0F) {
            align();
            return;
        }
        mInterpolationStartTime = System.currentTimeMillis();
        mInterpolationStartOffset = mCurrentOffset;
        mInterpolationStartSpeed = -velocityX * mRenderer.getOffsetSpan() / 1000F;
        mInterpolationStartSpeed = (float) ((double) mInterpolationStartSpeed * (1.0D / Math.pow(
                mRenderer.getOffsetSpan(), 1.0F / 3.0F)));

        // Stop time is speed over deceleration, and the travel adds deceleration · t² / 2. Example
        // speed 0.02: stopT = 200, travel = 4 + 2 = 6, so from offset 3.0 the raw end is 9.0.
        float deceleration = FLINGING_DECELERATION;
        float stopT = Math.abs(mInterpolationStartSpeed / deceleration);
        float endOffset;
        if (mInterpolationStartSpeed > 0.0F) {
            endOffset = mInterpolationStartOffset + mInterpolationStartSpeed
                    * stopT + (deceleration * stopT * stopT) / 2.0F;

        } else {
            endOffset = mInterpolationStartOffset + mInterpolationStartSpeed * stopT
                    - (deceleration * stopT * stopT) / 2.0F;
        }

        // Rounds the end in the direction of travel and clamps it to [0, count - 1]; with
        // velocityX exactly 0 neither branch runs and the previous animation's end offset is kept.
        if (velocityX < 0.0F) {
            mInterpolationEndOffset = alignOffset(endOffset,
                    AlignType.CEIL);
        }

        if (velocityX > 0.0F) {
            mInterpolationEndOffset = alignOffset(endOffset,
                    AlignType.FLOOR);
        }

        // Twice the distance over the start speed: 3.0 to 9.0 at 0.02 gives 600 ms. Moves shorter
        // than one item use ALIGNING_DURATION instead.
        mInterpolationDuration = 2 * (mInterpolationEndOffset - mInterpolationStartOffset)
                / mInterpolationStartSpeed;

        if (Math.abs(mInterpolationEndOffset - mInterpolationStartOffset) < 1.0F) {
            mInterpolationDuration = ALIGNING_DURATION;
        }
        mState = ImageStreamState.FLINGING;
    }

    private void stopInterpolations() {
        mState = ImageStreamState.STEADY;
    }

    /**
     * Animates from the current offset to the nearest item, clamped to [0, count - 1].
     */
    public void align() {
        mInterpolationStartTime = System.currentTimeMillis();
        mInterpolationStartOffset = mCurrentOffset;
        mInterpolationEndOffset = alignOffset(mInterpolationStartOffset,
                AlignType.ROUND);
        mState = ImageStreamState.ALIGNING;
    }

    /**
     * Replacing the adapter does not clear descriptors, textures or queued positions.
     */
    public void setAdapter(ImageItemsAdatper adapter) {
        mAdapter = adapter;
    }

    public void setImageStreamListener(ImageStreamView.ImageStreamListener imageStreamListener) {
        mImageStreamListener = imageStreamListener;
    }

    /**
     * The bounds -1 and count allow one item of overscroll; alignOffset keeps targets one item
     * inside, at 0 and count - 1.
     */
    private float getMinOffset() {
        return -1.0F;
    }

    private float getMaxOffset() {
        return (mAdapter != null ? mAdapter.getCount() : 0);
    }

    /**
     * With an empty adapter the upper clamp runs last and the result is -1.
     */
    private float alignOffset(float offset, AlignType aligningType) {
        if (aligningType == AlignType.ROUND) {
            offset = Math.round(offset);
        } else if (aligningType == AlignType.FLOOR) {
            offset = FloatMath.floor(offset);
        } else if (aligningType == AlignType.CEIL) {
            offset = FloatMath.ceil(offset);
        }

        if (offset < getMinOffset() + 1.0F) {
            offset = getMinOffset() + 1.0F;
        }
        if (offset > getMaxOffset() - 1.0F) {
            offset = getMaxOffset() - 1.0F;
        }
        return offset;
    }

    /**
     * Notifies the listener only when the rounded center changes, e.g. moving from 2.4 to 2.6
     * reports 3 once.
     */
    private void setOffset(float offset) {
        if (offset < getMinOffset()) {
            mCurrentOffset = getMinOffset();
        } else if (offset > getMaxOffset()) {
            mCurrentOffset = getMaxOffset();
        } else {
            mCurrentOffset = offset;
        }

        int position = getPosition();
        if (position != mCurrentPosition) {
            mCurrentPosition = position;
            if (mImageStreamListener != null) {
                mImageStreamListener.onCenterItemChanged(position);
            }
        }
    }

    /**
     * Same clamping and notification as setOffset, applied to a relative change.
     */
    private void addToOffset(float offset) {

        if (mCurrentOffset + offset < getMinOffset()) {
            mCurrentOffset = getMinOffset();
        } else if (mCurrentOffset + offset > getMaxOffset()) {
            mCurrentOffset = getMaxOffset();
        } else {
            mCurrentOffset += offset;
        }

        int position = getPosition();
        if (position != mCurrentPosition) {
            mCurrentPosition = position;
            if (mImageStreamListener != null) {
                mImageStreamListener.onCenterItemChanged(position);
            }
        }
    }

    /**
     * distanceX is multiplied by the offset span to get a change in items.
     */
    public void scrollBy(float distanceX) {
        float deltaOffset = distanceX * mRenderer.getOffsetSpan();
        addToOffset(deltaOffset);
        mHighlightedImageIndex = -1;
    }

    /**
     * Image requests and taps happen only in STEADY; ALIGNING and FLINGING are advanced by
     * proceedOffsetInterpolation.
     */
    protected enum ImageStreamState {
        STEADY, ALIGNING, FLINGING
    }

    private class ItemDescriptor {

        /**
         * 4 x 4 matrix handed to ImageStreamItem.draw and reused by checkSelected to project the
         * item's corners.
         */
        float modelViewMatrix[] = new float[16];
        /**
         * 0 means no texture has been uploaded for this position.
         */
        int textureId;
        boolean imageRequested;
        float textureAspect;
        float imageAspect;
        float widthCut;
        float heightCut;
        /**
         * 0 until draw first sees a texture for this position; the fade-in is timed from here.
         */
        long imageFirstShowTime;
    }

}
