package com.dratatec.example;

import android.view.MotionEvent;
import android.view.View;

import com.dratatec.ownengine.OwnGameController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example game with Robolectric as the host:
 * mvn -q test -Dtest=ExampleGame -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    @Test
    public void start() {
        // setup() runs onCreate through onResume, so the engine and controller exist before the
        // surface calls.
        ActivityController<ExampleActivity> game = Robolectric.buildActivity(ExampleActivity.class).setup();
        // The GL thread's calls, as a device makes them once the surface exists.
        OwnGameController.Instance.onSurfaceCreated(null, null);
        // 720x1280 matches the canvas, so the projection maps canvas (0,0) to GL (-1,1) and
        // (720,1280) to (1,-1).
        OwnGameController.Instance.onSurfaceChanged(null, 720, 1280);

        View window = game.get().getWindow().getDecorView();
        // A tap at the canvas centre: down at time 0, then up 50 ms later at the same point.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 360, 640, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 360, 640, 0));

        // Prints glPaused, then glResume.
        game.pause().resume();
    }
}
