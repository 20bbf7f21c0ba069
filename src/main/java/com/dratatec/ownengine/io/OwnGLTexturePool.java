package com.dratatec.ownengine.io;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.support.annotation.Keep;

import java.util.HashMap;

/**
 * Uploads images as GL textures, once each. It must be called on the GL thread.
 */
@Keep
public class OwnGLTexturePool {
    /**
     * Made on first use; getInstance has no locking and relies on the GL-thread-only rule.
     */
    private static OwnGLTexturePool Instance;
    /**
     * Keyed by the image name exactly as passed, so the same image under another spelling is
     * uploaded again.
     */
    private HashMap<String, int[]> textures = new HashMap<>();

    public static OwnGLTexturePool getInstance() {
        if (Instance == null) Instance = new OwnGLTexturePool();
        return Instance;
    }

    /**
     * Returns {texture id, width, height}; an image asked again gives the pooled entry. It returns
     * null when the image cannot be loaded.
     */
    public int[] loadTexture(String image) {
        int[] texture = textures.get(image);
        // A pooled image returns the same array, so callers must not change it.
        if (texture != null) return texture;

        Bitmap bitmap = AssetsLoader.getInstance().loadImageBmp(image);
        // A failed load is not pooled, so the next call tries again.
        if (bitmap == null) return null;

        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        // GL's default min filter needs mipmaps, which are never made here; without GL_LINEAR the
        // texture is incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        // Width and height are read before recycle, which frees the bitmap once its pixels are on
        // the GPU.
        texture = new int[] {id[0], bitmap.getWidth(), bitmap.getHeight()};
        bitmap.recycle();
        textures.put(image, texture);
        return texture;
    }
}
