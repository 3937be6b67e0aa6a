/*
 * Single-method callback that MainActivityBase calls with the display's real width and height
 * after each configuration change.
 */
package com.h3d.base;

//屏幕配置变化后的分辨率回调
public interface ConfigurationChangedHandler {
    void ResolutionChanged(int x, int y);
}
