/*
 * Draws one image of the stream as a flat textured quad, placed and turned by the renderer's
 * position curves and mixed in fixed-function multitexture stages. The setters store an image
 * texture and an optional placeholder, each with the fraction of the texture its picture covers,
 * plus an opacity and a lightening amount; draw reads all of them in one pass. Texture unit 0
 * holds the placeholder and unit 1 cross-fades the image over it. When at least four units exist,
 * the next two units darken by distance and then lighten by a constant. draw switches units and
 * client arrays on in that order and turns them back off after the draw call.
 */
package com.garlaro.cnl.android.ui.imagestream;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class ImageStreamItem {
	private ImageStreamRenderer mRenderer;
	private FloatBuffer mVerticesBuffer;
	/**
	 * Texture names where 0 or less means none; draw checks these values to decide which units to
	 * set up.
	 */
	private int mTextureId;
	private int mPlaceholderTextureId;
	private float mOpacity;
	/**
	 * Fraction (0..1) of the texture's width and height that the picture covers;
	 * setupTextureCoords keeps sampling inside that region.
	 */
	private float mTextureWidthCut;
	private float mTextureHeightCut;
	private float mPlaceholderWidthCut;
	private float mPlaceholderHeightCut;
	private float mLightenedFactor;
	private float mImageAspect;
	private float mTextureAspect;
	private float mPlaceholderAspect;
	/**
	 * Four s,t pairs, rewritten by each setupTextureCoords call, so each set must be copied into a
	 * buffer before the next call overwrites it.
	 */
	private float[] mTextureCoords = new float[8];
	/**
	 * Refilled on every draw; the filter stages run only when it reports at least four units.
	 */
	private int[] mMaxTextureUnits = new int[1];
	
	public ImageStreamItem(ImageStreamRenderer renderer) {
		mRenderer= renderer;
		createBufferArrays(renderer.getItemAspect());
	}
	
	private void createBufferArrays(float itemAspect){
		// The quad spans x in [-aspect, aspect] and y in [-1, 1], with corners ordered
		// left-bottom, left-top, right-bottom, right-top for a triangle strip.
		float[] verticesBufferData = { 
                -itemAspect, -1.0f, 0.0f, 
                -itemAspect, 1.0f,  0.0f, 
                itemAspect,  -1.0f, 0.0f, 
                itemAspect,  1.0f,  0.0f 
        };
        
        // Direct buffer in native byte order, 4 bytes per float, because GL reads vertex data from
        // native memory.
        ByteBuffer vbb = ByteBuffer.allocateDirect(verticesBufferData.length*4);
        vbb.order(ByteOrder.nativeOrder());
        mVerticesBuffer = vbb.asFloatBuffer();
        mVerticesBuffer.put(verticesBufferData);
        // Rewind so glVertexPointer starts at the first corner.
        mVerticesBuffer.position(0);
	}
	
	public void setLightenedFactor(float factor){
		mLightenedFactor = factor;
	}
	
	public void setOpacity(float opacity){
		mOpacity = opacity;
	}
	
	public void setPlaceholderTextureId(int textureId, float textureAspect, float widthCut, float heightCut){
		mPlaceholderTextureId = textureId;
		mPlaceholderAspect = textureAspect;
		mPlaceholderWidthCut = widthCut;
		mPlaceholderHeightCut = heightCut;
	}
	
	public void setTextureId(int textureId, float textureAspect, float imageAspect, float widthCut, float heightCut){
		mTextureId = textureId;
		mTextureAspect = textureAspect;
		mImageAspect = imageAspect;
		mTextureWidthCut = widthCut;
		mTextureHeightCut = heightCut;
	}
	
	/**
	 * With 0 here, draw skips unit 1 and takes the placeholder-only path; the other stored image
	 * fields stay as they were.
	 */
	public void cleanTextureId(){
		mTextureId = 0;
	}
	
	public void draw(GL10 gl, float position, float[] outMatrix) {
		gl.glGetIntegerv(GL11.GL_MAX_TEXTURE_UNITS, mMaxTextureUnits, 0);
		
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        // Translating before rotating makes the quad turn about its own centre, then sit at the
        // renderer's x offset, pushed into the screen along -z.
        gl.glTranslatef(mRenderer.calculateItemXOffset(position), 0f, -mRenderer.calculateItemZOffset(position));
        gl.glRotatef(mRenderer.calculateItemYRotation(position), 0, 1, 0);
		
		gl.glEnable(GL10.GL_BLEND);
		// Alpha blending mixes translucent texels and the opacity fade with what is already drawn.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		if( mTextureId > 0 ){			
			// With four units the stages run placeholder (0), image (1), dim (2), lighten (3), and
			// each stage reads the previous one's output, so the filters act on the cross-faded
			// result.
			if( mMaxTextureUnits[0] >= 4 ){
				applyLightenedFilter(gl, GL10.GL_TEXTURE3, mTextureId);
				applyDimFilter(gl, GL10.GL_TEXTURE2, mTextureId, position);
			}
			
			gl.glActiveTexture(GL10.GL_TEXTURE1);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
			
			if( gl instanceof GL11 ){				
				final GL11 gl11 = (GL11)gl;
				
				// Unit 1 computes RGB = image * a + previous * (1 - a), where a is the constant
				// alpha set to mOpacity, and takes alpha from the image. For example, opacity 0.25
				// gives 25% image over 75% placeholder.
				gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE);
			    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL11.GL_INTERPOLATE);
			    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA, GL10.GL_REPLACE);
			    
			    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL10.GL_TEXTURE);
			    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA, GL10.GL_TEXTURE);
			    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB, GL11.GL_PREVIOUS);
			    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC2_RGB, GL11.GL_CONSTANT);
			    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB, GL10.GL_SRC_COLOR);
			    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_ALPHA, GL10.GL_SRC_ALPHA);
			    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB, GL10.GL_SRC_COLOR);
			    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND2_RGB, GL10.GL_SRC_ALPHA);
			    
			    gl11.glTexEnvfv(GL11.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_COLOR, new float[] {0,0,0,mOpacity},0);
			}
			
	        gl.glEnable(GL10.GL_TEXTURE_2D);	
		}
		
		// The placeholder is set up only while the image is not fully opaque; at opacity 1 the
		// interpolate stage would give it zero weight.
		if( mPlaceholderTextureId > 0 && mOpacity < 1.0f){			
			// Without an image the filters move down one unit, to 1 and 2, so they follow the
			// placeholder directly.
			if( mTextureId <= 0 ){
				if( mMaxTextureUnits[0] >= 4 ){
					applyLightenedFilter(gl, GL10.GL_TEXTURE2, mTextureId);
					applyDimFilter(gl, GL10.GL_TEXTURE1, mPlaceholderTextureId, position);
				}
			}
			
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mPlaceholderTextureId);
	        gl.glEnable(GL10.GL_TEXTURE_2D);	
		}		
		
		if( mTextureId > 0 ){			
			// Coordinate arrays belong to each client unit, so the image's set goes to unit 1 and
			// the placeholder's to unit 0.
			gl.glClientActiveTexture(GL10.GL_TEXTURE1);			
			
			setupTextureCoords(mTextureAspect, mImageAspect, mTextureWidthCut, mTextureHeightCut);
			
			// A new direct buffer is made each frame and filled from the shared array right after
			// setupTextureCoords.
			ByteBuffer texturesBufferByteBuffer = ByteBuffer.allocateDirect(mTextureCoords.length * 4);
			texturesBufferByteBuffer.order(ByteOrder.nativeOrder());
			FloatBuffer texturesBuffer = texturesBufferByteBuffer.asFloatBuffer();
			texturesBuffer.put(mTextureCoords);
			texturesBuffer.position(0);
	        
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texturesBuffer);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		
		if( mPlaceholderTextureId > 0 && mOpacity < 1.0f ){
			
			gl.glClientActiveTexture(GL10.GL_TEXTURE0);			
			
			setupTextureCoords(mPlaceholderAspect, mImageAspect, mPlaceholderWidthCut, mPlaceholderHeightCut);
			
			ByteBuffer texturesBufferByteBuffer = ByteBuffer.allocateDirect(mTextureCoords.length * 4);
			texturesBufferByteBuffer.order(ByteOrder.nativeOrder());
			FloatBuffer texturesBuffer = texturesBufferByteBuffer.asFloatBuffer();
			texturesBuffer.put(mTextureCoords);
			texturesBuffer.position(0);
	        
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texturesBuffer);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);			
		}
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesBuffer);
		// Four vertices as a triangle strip form the quad's two triangles.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		// Teardown mirrors setup: filter units first, then the client coordinate arrays, then
		// units 1 and 0, and blending last.
		if( mTextureId > 0 ){			
			if( mMaxTextureUnits[0] >= 4 ){
				cleanLightenedFilter(gl, GL10.GL_TEXTURE3);
				cleanDimFilter(gl, GL10.GL_TEXTURE2);
			}
			
			gl.glClientActiveTexture(GL10.GL_TEXTURE1);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		
		if( mPlaceholderTextureId > 0 && mOpacity < 1.0f){						
			
			if( mTextureId <= 0 ){				
				if( mMaxTextureUnits[0] >= 4 ){
					cleanLightenedFilter(gl, GL10.GL_TEXTURE2);
					cleanDimFilter(gl, GL10.GL_TEXTURE1);
				}
			}
			
			gl.glClientActiveTexture(GL10.GL_TEXTURE0);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);			
		}			

		if( mTextureId > 0 ){
			gl.glActiveTexture(GL10.GL_TEXTURE1);
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		
		if( mPlaceholderTextureId > 0 && mOpacity < 1.0f ){
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		
		gl.glDisable(GL10.GL_BLEND);
		// the modelview matrix is handed back to the caller for hit testing
		((GL11)gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, outMatrix, 0);
	}

	/**
	 * Multiplies the previous stage's RGB by calculateDistanceDim(distance), which is passed as
	 * the constant colour's alpha, and passes alpha through. For example, position 0.5 gives a
	 * factor of 0.75, a quarter darker. Does nothing when the context is not GL11.
	 */
	private void applyDimFilter(GL10 gl, int textureSlot, int textureId, float distance){
		if( gl instanceof GL11 ){
			gl.glActiveTexture(textureSlot);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			
			final GL11 gl11 = (GL11)gl;
			
			gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE);
		    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_MODULATE);
		    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA, GL10.GL_REPLACE);
		    
		    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL11.GL_PREVIOUS);
		    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA, GL11.GL_PREVIOUS);
		    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB, GL11.GL_CONSTANT);		    
		    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB, GL10.GL_SRC_COLOR);
		    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_ALPHA, GL10.GL_SRC_ALPHA);
		    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB, GL10.GL_SRC_ALPHA);
		    
		    gl11.glTexEnvfv(GL11.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_COLOR, new float[] {0,0,0, mRenderer.calculateDistanceDim(distance)},0);
		    
		    gl.glEnable(GL10.GL_TEXTURE_2D);
		}
	}
	
	/**
	 * Only disables texturing on the unit; its env settings stay until the next apply call
	 * rewrites them.
	 */
	private void cleanDimFilter(GL10 gl, int textureSlot){
		if( gl instanceof GL11 ){
			gl.glActiveTexture(textureSlot);
		    gl.glDisable(GL10.GL_TEXTURE_2D);
		}
	}
	
	/**
	 * Adds mLightenedFactor to every RGB channel of the previous stage, with GL clamping the sum
	 * to 1; alpha passes through.
	 */
	private void applyLightenedFilter(GL10 gl, int textureSlot, int textureId){
		if( gl instanceof GL11 ){
			gl.glActiveTexture(textureSlot);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			
			final GL11 gl11 = (GL11)gl;
			
			gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE);
		    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_ADD);
		    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA, GL10.GL_REPLACE);
		    
		    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL11.GL_PREVIOUS);
		    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA, GL11.GL_PREVIOUS);
		    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB, GL11.GL_CONSTANT);		    
		    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB, GL10.GL_SRC_COLOR);
		    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_ALPHA, GL10.GL_SRC_ALPHA);
		    gl11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB, GL10.GL_SRC_ALPHA);
		    
		    gl11.glTexEnvfv(GL11.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_COLOR, new float[] {0,0,0,mLightenedFactor},0);
		    
		    gl.glEnable(GL10.GL_TEXTURE_2D);
		}
	}
	
	private void cleanLightenedFilter(GL10 gl, int textureSlot){
		if( gl instanceof GL11 ){
			gl.glActiveTexture(textureSlot);
		    gl.glDisable(GL10.GL_TEXTURE_2D);
		}
	}
	
	/**
	 * Maps the quad corners to texture coordinates that crop the picture, centred, to the item
	 * aspect. The region starts as the middle widthCut × heightCut of the texture, and the excess
	 * axis is then trimmed equally on both sides.
	 */
	private void setupTextureCoords(float textureAspect, float imageAspect, float textureWidthCut, float textureHeightCut){		
		float minX = (1.0f - textureWidthCut) / 2.0f;
		float maxX = 1.0f - minX;
		float minY = (1.0f - textureHeightCut) / 2.0f;
		float maxY = 1.0f - minY;
		
		float displayItemAspect = mRenderer.getItemAspect();
		
		// An image wider than the item is trimmed horizontally. For example, texture aspect 1,
		// widthCut 1, heightCut 0.5, item aspect 1 gives offset (1 - 0.5)/2 = 0.25, so s runs
		// 0.25..0.75 and t runs 0.25..0.75.
		if( imageAspect > displayItemAspect ){
			float imageXOffset = (textureWidthCut - textureHeightCut * displayItemAspect / textureAspect)/2;
			
			mTextureCoords[0] = mTextureCoords[2] = minX + imageXOffset;
			mTextureCoords[4] = mTextureCoords[6] = maxX - imageXOffset;
			
			// Bottom corners (indices 1 and 5) take maxY and top corners take minY, so t runs
			// opposite to the quad's y.
			mTextureCoords[1] = mTextureCoords[5] = maxY;
			mTextureCoords[3] = mTextureCoords[7] = minY;
		}else{
			// An image as tall as the item or taller is trimmed vertically. For example, texture
			// aspect 1, widthCut 0.5, heightCut 1, item aspect 1 gives offset 0.25, so t runs
			// 0.25..0.75.
			float imageHeightOffset = (textureHeightCut - textureWidthCut * textureAspect / displayItemAspect)/2;
			
			mTextureCoords[0] = mTextureCoords[2] = minX;
			mTextureCoords[4] = mTextureCoords[6] = maxX;
			
			mTextureCoords[1] = mTextureCoords[5] = maxY - imageHeightOffset;
			mTextureCoords[3] = mTextureCoords[7] = minY + imageHeightOffset;
		}		
	}
}
