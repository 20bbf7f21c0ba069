/*
 * Prints each engine callback to standard output so a developer can watch what the engine hands a
 * game on a 720x1280 canvas; the superclass constructor takes the canvas size, and the overrides
 * only print.
 */
package com.dratatec.example;

import com.dratatec.ownengine.OwnActivity;
import com.dratatec.ownengine.OwnGameController;

import java.util.Arrays;

/**
 * The example game's controller on a 720x1280 canvas. A game's native library implements the
 * engine's native callbacks; here they are overridden in Java and print what the engine hands the
 * game.
 */
public class ExampleController extends OwnGameController {
    public ExampleController(OwnActivity activity) {
        // The superclass reports this size back through setBesarCanvas; EngineTest's controller
        // makes the same call and receives 720 and 1280 there.
        super(activity, 720, 1280);
    }

    @Override
    public void setBesarCanvas(int wCanvas, int hCanvas) {
        System.out.println("canvas: " + wCanvas + "x" + hCanvas);
    }

    @Override
    public void onSurfaceCreated(float[] viewMatrix, int w, int h) {
        // Only the view matrix is printed; the surface width and height are ignored.
        System.out.println("view matrix: " + Arrays.toString(viewMatrix));
    }

    @Override
    public void onSurfaceChanged(int w, int h, float[] projectionMatrix, float[] projectionViewMatrix) {
        // Only the combined projection-times-view matrix is printed; the plain projection matrix
        // is ignored.
        System.out.println("projection x view matrix: " + Arrays.toString(projectionViewMatrix));
    }

    @Override
    public void glPaused() {
        System.out.println("glPaused");
    }

    @Override
    public void glResume() {
        System.out.println("glResume");
    }

    @Override
    public void onJavaTouchBegin(int pointerId, int x, int y) {
        // Touch coordinates arrive as whole pixels, each with the id of the pointer that made
        // them.
        System.out.println("touch begin: pointer " + pointerId + " at " + x + ", " + y);
    }

    @Override
    public void onJavaTouchDragged(int pointerId, int x, int y) {
        System.out.println("touch dragged: pointer " + pointerId + " at " + x + ", " + y);
    }

    @Override
    public void onJavaTouchEnded(int pointerId, int x, int y) {
        System.out.println("touch end: pointer " + pointerId + " at " + x + ", " + y);
    }
}
