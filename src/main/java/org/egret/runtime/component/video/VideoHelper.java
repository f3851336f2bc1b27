/*
 * Stores the video surface width and height in static fields that setSurfaceSize overwrites.
 */
package org.egret.runtime.component.video;

/**
 * 视频组件使用的渲染表面大小
 */
public class VideoHelper {

    private static int surfaceWidth;
    private static int surfaceHeight;

    public static void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }
}
