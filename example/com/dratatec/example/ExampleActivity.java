package com.dratatec.example;

import android.os.Bundle;

import com.dratatec.ownengine.OwnActivity;

/**
 * The example game's start: the engine starts in super.onCreate, then the game builds its
 * controller.
 */
public class ExampleActivity extends OwnActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is built only after super.onCreate, once the engine's parts have started.
        new ExampleController(this);
    }
}
