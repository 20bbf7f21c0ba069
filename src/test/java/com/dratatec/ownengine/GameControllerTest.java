/*
 * Checks the controller that a Game builds. It covers the canvas size and view tree, the matrices
 * handed over when the surface appears, multi-touch routed per pointer id, and pause and resume
 * reaching the game. It also covers the GL view acting as a text editor and the placement of
 * banners.
 */
package com.dratatec.ownengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.dratatec.ownengine.graphics.OwnGLSurfaceView;
import com.dratatec.ownengine.io.AssetsLoader;
import com.dratatec.ownengine.sdk.analytics.AnalyticsManager;
import com.dratatec.ownengine.sdk.iap.IAPManager;
import com.dratatec.ownengine.sdk.ownconnectsdk.OwnConWrapper;
import com.dratatec.ownengine.sdk.playservice.PlayServiceManager;
import com.dratatec.ownengine.sound.OwnBGMPlayer;
import com.google.android.gms.ads.AdView;

import org.junit.Test;

import java.util.Arrays;

public class GameControllerTest extends EngineTest {
    @Test
    public void startInitializesTheEngineAndHandsTheCanvasToTheGame() {
        // setup has already started the controller, so the canvas call is waiting in the list.
        assertArrayEquals(new Object[] {"setBesarCanvas", 720, 1280}, await("setBesarCanvas"));
        OwnGameController controller = OwnGameController.Instance;
        assertTrue(controller.getWrapper().getChildAt(0) instanceof OwnGLSurfaceView);
        // The wrapper is the first child of the activity's content view, and the GL view is the
        // wrapper's first child.
        assertEquals(controller.getWrapper(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        for (Object part : Arrays.asList(AssetsLoader.getInstance(), OwnBGMPlayer.getInstance(), AnalyticsManager.getInstance(),
                OwnConWrapper.getInstance(), IAPManager.getInstance(), PlayServiceManager.getInstance()))
            assertNotNull(part);
    }

    @Test
    public void surfaceCallbacksHandTheGameItsMatrices() {
        // The two-argument call is the renderer's; it hands the game a view matrix whose z
        // translation, index 14 in column-major order, is -2.
        OwnGameController.Instance.onSurfaceCreated(null, null);
        float[] view = (float[]) await("onSurfaceCreated")[1];
        assertEquals(-2f, view[14], 0f);

        OwnGameController.Instance.onSurfaceChanged(null, 720, 1280);
        Object[] changed = await("onSurfaceChanged");
        float[] corner = new float[4];
        Matrix.multiplyMV(corner, 0, (float[]) changed[1], 0, new float[] {720, 1280, 0, 1}, 0);
        // The projection maps the canvas corner (720, 1280) to clip (1, -1). Projection times view
        // maps (0, 0) to (-1, 1), so the origin is top-left and y points down.
        assertArrayEquals(new float[] {1, -1}, new float[] {corner[0], corner[1]}, 1e-6f);
        Matrix.multiplyMV(corner, 0, (float[]) changed[2], 0, new float[] {0, 0, 0, 1}, 0);
        assertArrayEquals(new float[] {-1, 1}, new float[] {corner[0], corner[1]}, 1e-6f);
    }

    /**
     * Builds one event with pointer i at (xy[2i], xy[2i+1]) and id i, then sends it through the
     * window as the platform would.
     */
    private void touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void touchesReachTheGameWithEachPointersOwnCoordinates() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 120, 130);
        // Index 1 shifted into the action marks the second pointer as the one going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120, 130, 500, 600);
        touch(MotionEvent.ACTION_MOVE, 120, 130, 505, 605);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120, 130, 510, 610);
        touch(MotionEvent.ACTION_UP, 140, 150);
        // await takes the oldest call per name, so each name's calls are checked in order. The
        // await with no check skips pointer 0's drag from the two-pointer move.
        assertArrayEquals(new Object[] {"begin", 0, 100, 100}, await("begin"));
        assertArrayEquals(new Object[] {"dragged", 0, 120, 130}, await("dragged"));
        assertArrayEquals(new Object[] {"begin", 1, 500, 600}, await("begin"));
        await("dragged");
        assertArrayEquals(new Object[] {"dragged", 1, 505, 605}, await("dragged"));
        assertArrayEquals(new Object[] {"ended", 1, 510, 610}, await("ended"));
        assertArrayEquals(new Object[] {"ended", 0, 140, 150}, await("ended"));
    }

    @Test
    public void pauseAndResumeReachTheGame() {
        // setup's resume already sent glResume. It is taken first so the last await needs the new
        // one.
        await("glResume");
        game.pause();
        await("glPaused");
        game.resume();
        await("glResume");
    }

    @Test
    public void theGLViewIsATextEditorThatSwallowsKeys() {
        OwnGLSurfaceView view = OwnGameController.Instance.getmGLSurfaceView();
        EditorInfo info = new EditorInfo();
        view.onCreateInputConnection(info);
        // The view writes these values into EditorInfo when the keyboard connects.
        assertEquals(65, info.inputType);
        assertEquals(33554438, info.imeOptions);
        assertTrue(view.onCheckIsTextEditor());
        // A true return means key presses are consumed by the view.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void addBannerPutsTheAdInTheGamesLayout() {
        AdView banner = new AdView(activity);
        OwnGameController.Instance.addBanner(banner);
        // The banner is added to the wrapper, beside the GL view.
        assertEquals(OwnGameController.Instance.getWrapper(), banner.getParent());
    }
}
