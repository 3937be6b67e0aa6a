/*
 * Loads the PPTNative library once, on class initialization, and declares the native
 * InitAssetManager.
 */
package com.h3d.base;

import android.content.res.AssetManager;

// PPT的Native函数
public class PPTNative
{
    static {
        System.loadLibrary("PPTNative");
    }

    //InitAssetManager是PPT项目的一个函数。
    public native static void InitAssetManager(AssetManager asset);
}
