/*
 * Hosts the GL game view for native engine code: the constructor builds a layout around a GLES 2
 * surface, registers this object as its renderer and as the window's touch listener, and hands the
 * logical canvas size to native code. The GL thread then calls onSurfaceCreated, which fixes the
 * view matrix, before onSurfaceChanged, which builds an orthographic projection, combines it with
 * that view matrix and passes both to native code. Touches arrive on the UI thread and are
 * forwarded to subclasses per pointer. The static Instance is how OwnUtilities and AssetsLoader
 * reach the activity and the native atlas callbacks, so a controller must exist before they run.
 */
package com.dratatec.ownengine;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.dratatec.ownengine.graphics.OwnGLSurfaceView;

import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@Keep
public abstract class OwnGameController implements GLSurfaceView.Renderer, View.OnTouchListener {
    /**
     * Logical canvas size in game units; the projection maps it onto the whole surface whatever
     * the surface's pixel size.
     */
    protected int wCanvas;
    protected int hCanvas;
    /**
     * Holds the most recently constructed controller; it is read from other classes and from
     * background loader threads.
     */
    public static OwnGameController Instance;
    private RelativeLayout wrapper;
    private OwnGLSurfaceView mGLSurfaceView;

    private OwnActivity activity;
    /**
     * Column-major 4x4 matrices in the layout android.opengl.Matrix uses; these same arrays are
     * handed to native code on each surface callback.
     */
    public float[] mProjectionMatrix = new float[16];
    public float[] mViewMatrix = new float[16];
    public float[] mProjectionViewMatrix = new float[16];
    private LinkedList<Bitmap> finishImages;
    private LinkedList<Integer> listAtlasFinish;

    public native void onSurfaceChanged(int w, int h, float[] mProjectionMatrix, float[] mProjectionViewMatrix);

    public native void onSurfaceCreated(float matrViewM[], int w, int h);

    public native void setBesarCanvas(int wCanvas, int hCanvas);

    public native void glPaused();

    public native void glResume();

    public native void finishLoadAtlas(int idAtlas, int[][] dataAtlas, int[][] glyphAtlas);

    public native void finishLoadOneImageAtlas(int idAtlas, int[][] dataAtlas);

    public native void finishLoadAllImageAtlas(int idAtlas);


    /**
     * Builds and shows the view hierarchy at once, so it must run on the UI thread of an activity
     * that already has a window.
     */
    public OwnGameController(OwnActivity activity, int wCanvas, int hCanvas) {
        OwnGameController.Instance = this;
        this.wrapper = new RelativeLayout(activity);
        mGLSurfaceView = new OwnGLSurfaceView(activity);
        mGLSurfaceView.setEGLContextClientVersion(2);
        // RGBA 8888 colour with a 16-bit depth buffer and no stencil.
        mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mGLSurfaceView.setRenderer(this);
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        // Asks the view to keep the EGL context across a pause, so textures uploaded by native
        // code may survive onPause.
        mGLSurfaceView.setPreserveEGLContextOnPause(true);
        this.wrapper.addView(mGLSurfaceView);
        this.finishImages = new LinkedList<>();
        this.listAtlasFinish = new LinkedList<>();
        this.activity = activity;
        // Listening on the decor view means touch coordinates arrive in window pixels, not canvas
        // units.
        activity.getWindow().getDecorView().setOnTouchListener(this);
        activity.setContentView(this.wrapper);

        this.wCanvas = wCanvas;
        this.hCanvas = hCanvas;
        // Native code learns the canvas size here, before any surface callback.
        this.setBesarCanvas(this.wCanvas, this.hCanvas);
    }

    public void addBanner(AdView ads) {
        wrapper.addView(ads);
    }

    public void addFinishImage(Bitmap image) {
        this.finishImages.add(image);
    }

    public OwnActivity getActivity() {
        return this.activity;
    }

    public abstract void onJavaTouchBegin(int pointerId, int x, int y);

    public abstract void onJavaTouchDragged(int pointerId, int x, int y);

    public abstract void onJavaTouchEnded(int pointerId, int x, int y);

    public RelativeLayout getWrapper() {
        return wrapper;
    }

    public int gethCanvas() {
        return hCanvas;
    }

    public OwnGLSurfaceView getmGLSurfaceView() {
        return mGLSurfaceView;
    }

    public int getwCanvas() {
        return wCanvas;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        for(int i=0;i<16;i++) {
            mProjectionMatrix[i] = 0.0f;
        }
        // Left 0, right wCanvas, bottom hCanvas, top 0, so canvas y grows downward: with hCanvas
        // 1280, y 0 maps to clip y 1 (top edge) and y 1280 to -1 (bottom edge). Near 0 and far 50
        // keep z 0, which lies 2 units in front of the camera, inside the depth range.
        Matrix.orthoM(mProjectionMatrix, 0, 0.0f, wCanvas, hCanvas, 0.0f, 0f, 50f);
        // Relies on mViewMatrix having been filled by onSurfaceCreated, which GLSurfaceView calls
        // first for a new surface.
        Matrix.multiplyMM(this.mProjectionViewMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);

        for(int i=0;i<16;i++) {
            Log.d("PVMATRIX", "i: " + i + ", " + mProjectionViewMatrix[i]);
        }

        for(int i=0;i<16;i++) {
            Log.d("PMATRIX", "i: " + i + ", " + mProjectionMatrix[i]);
        }

        for(int i=0;i<16;i++) {
            Log.d("VMATRIX", "i: " + i + ", " + mViewMatrix[i]);
        }
        // Native code gets the real surface size alongside the matrices, which are built from the
        // canvas size.
        this.onSurfaceChanged(width, height, mProjectionMatrix, mProjectionViewMatrix);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Set the camera position (View matrix)
        Matrix.setLookAtM(mViewMatrix, 0, 0f, 0f, 2f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        // The view matrix filled above (eye at z 2, looking at the origin, +y up) reduces to a
        // translation by -2 along z, and onSurfaceChanged later reuses the same array.
        this.onSurfaceCreated(this.mViewMatrix, this.getmGLSurfaceView().getWidth(),this.getmGLSurfaceView().getHeight());
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The pointer that caused the action is reported with its own coordinates; ACTION_MOVE
        // reports every pointer.
        int index = motionEvent.getActionIndex();
        // The action index only identifies the pointer behind DOWN and UP events; coordinates are
        // truncated to whole pixels by the int casts.
        int pointerId = motionEvent.getPointerId(index);
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                onJavaTouchBegin(pointerId, (int) motionEvent.getX(index), (int) motionEvent.getY(index));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                onJavaTouchEnded(pointerId, (int) motionEvent.getX(index), (int) motionEvent.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < motionEvent.getPointerCount(); i++)
                    onJavaTouchDragged(motionEvent.getPointerId(i), (int) motionEvent.getX(i), (int) motionEvent.getY(i));
                break;
        }

        // Consuming every event keeps the rest of each gesture coming to this listener.
        return true;
    }


    /**
     * The GL thread is paused first so frame callbacks stop before native code is told; resume
     * follows the same order.
     */
    public void pause() {
        mGLSurfaceView.onPause();
        glPaused();
    }

    public void resume() {
        mGLSurfaceView.onResume();
        glResume();
    }
}
