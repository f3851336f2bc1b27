package org.egret.wx;

/**
 * 启动参数
 */
public class WXLaunchOptions {

    /**
     * 启动时交给游戏的查询参数（JSON）
     */
    public String query = "";
}
