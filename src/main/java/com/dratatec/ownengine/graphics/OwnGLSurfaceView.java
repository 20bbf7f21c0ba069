/*
 * A GLSurfaceView that declares itself a text editor, so a soft keyboard may be shown for it, and
 * that swallows hardware key presses after logging them.
 */
package com.dratatec.ownengine.graphics;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.support.annotation.Keep;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

@Keep
public class OwnGLSurfaceView extends GLSurfaceView {
    public OwnGLSurfaceView(Context context){
        super(context);
    }


    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {

        editorInfo.actionLabel = null;
        // Single-line short-message text, no fullscreen editor, and a Done action key.
        editorInfo.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;
        editorInfo.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE;
        Log.d("IS THIS CALLED", "AAAAA");


        return super.onCreateInputConnection(editorInfo);
    }

    public boolean onKeyDown(int keyCode, KeyEvent msg) {

        Log.d("keyDown Surface View", "" + keyCode + " " + msg );

        // Returning true marks every key as handled, so none reach the activity.
        return true;
    }

    public boolean onCheckIsTextEditor () {
        return true;
    }
}
