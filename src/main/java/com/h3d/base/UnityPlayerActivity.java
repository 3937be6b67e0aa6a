package com.h3d.base;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;

/**
 * Stand-in for the game engine's player activity, which is not rebuilt here: it is a plain
 * Activity that keeps the AssetManager the engine reads the game's assets through.
 */
public class UnityPlayerActivity extends Activity {
    protected AssetManager mAssetManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null until onCreate runs, so subclasses must read it only after super.onCreate.
        mAssetManager = getAssets();
    }
}
