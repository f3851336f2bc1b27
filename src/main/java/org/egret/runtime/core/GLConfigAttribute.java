/*
 * Each constant carries its size or version number in value, read through the public final field.
 */
package org.egret.runtime.core;

/**
 * OpenGL 配置：GL ES 2，RGBA8888 表面，带深度与模板缓冲
 */
public enum GLConfigAttribute {
    CLIENT_VERSION(2),
    RED_SIZE(8),
    GREEN_SIZE(8),
    BLUE_SIZE(8),
    ALPHA_SIZE(8),
    DEPTH_SIZE(16),
    STENCIL_SIZE(8);

    public final int value;

    GLConfigAttribute(int value) {
        this.value = value;
    }
}
