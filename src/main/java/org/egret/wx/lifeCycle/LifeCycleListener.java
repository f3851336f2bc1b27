package org.egret.wx.lifeCycle;

/**
 * 游戏生命周期监听
 */
public interface LifeCycleListener {

    /**
     * 游戏脚本退出了游戏
     */
    void onExit();
}
