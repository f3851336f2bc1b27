/*
 * Keeps settings shared across the app in one lazily created instance: download directory, entry
 * archive name, CDN root, yhSid, server URL and version, login data and a few flags. Fields start
 * with defaults and are overwritten at runtime. MainActivity.onCreate sets the download path, and
 * the server response sets the root, yhSid and version. Only getInstance is synchronized; getters
 * and setters are plain field access, so values written on a network thread are later read on the
 * UI thread without locking.
 */
package com.zenviria.adnx;

import android.os.Environment;

//全局变量
public class globalData {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static globalData instance = null;

    private boolean userSwitch = false;
    public boolean getUserSwitch() {
        return userSwitch;
    }
    public void setUserSwitch(boolean userSwitch) {
        this.userSwitch = userSwitch;
    }

    //下载资源目录。
    private String downloadDestPath = Environment.getExternalStorageDirectory().getPath() + "/egretGame/";
    /**
     * The default external-storage path is computed when the instance is created, and MainActivity
     * replaces it with its cache directory.
     */
    public void setDownloadDestPath(String path) {
        this.downloadDestPath = path;
    }
    public String getDownloadDestPath() {
        return this.downloadDestPath;
    }

    //入口文件。
    private String minigameMainCodeFilename = "minigame_entry.zip";
    public void setMinigameMainCodeFilename(String name) {
        this.minigameMainCodeFilename = name;
    }
    public String getMinigameMainCodeFilename() {
        return this.minigameMainCodeFilename;
    }

    //根目录  资源下载 填变为一致的，，服务器已经拼接好了。
    private String minigameCodeCDNRoot = "http://192.168.2.70:8080/";
    /**
     * The default is replaced by the root from the server response before any download URL is
     * built.
     */
    public void setMinigameCodeCDNRoot(String url) {
        this.minigameCodeCDNRoot = url;
    }
    public String getMinigameCodeCDNRoot() {
        return this.minigameCodeCDNRoot;
    }
    //yhSid。 暂默认1
    private String yhSid = "1";
    public void setYhSid(String sid) {
        this.yhSid = sid;
    }
    public String getYhSid() {
        return this.yhSid;
    }


    //向服务器获取游戏资源信息的链接。
    private String serverURL = "https://api.game-host.example/tanwan/ad/runtime";
    public void setServerURL(String url) {
        this.serverURL = url;
    }
    public String getServerURL() {
        return this.serverURL;
    }


    //服务器版本号
    private String serverVersion = "";
    public void setServerVersion(String version) {
        this.serverVersion = version;
    }
    public String getServerVersion() {
        return this.serverVersion;
    }

    //用户ID
    private String playUid = "";
    public void setPlayUid(String uid) {
        this.playUid = uid;
    }
    public String getPlayUid() {
        return this.playUid;
    }

    //登录信息
    private String loginInfo = "";
    public void setLoginInfo(String info) {
        this.loginInfo = info;
    }
    public String getLoginInfo() {
        return this.loginInfo;
    }

    private boolean isRefresh = false;
    public void setRefresh(boolean refresh) {
        this.isRefresh= refresh;
    }
    public boolean getRefresh() {
        return this.isRefresh;
    }

    //注销游戏参数
    private boolean logout = false;
    /**
     * MainActivity's logout teardown runs only while this flag is true.
     */
    public void setLogout(boolean logout) {
        this.logout = logout;
    }

    //点击跳转脸书网址
    private String url ="https://www.facebook.com/example-game-page/?modal=admin_todo_tour";
    public String getUrl() {
        return this.url;
    }
    public boolean getLogout() {
        return this.logout;
    }

    /**
     * Private, so getInstance is the only way to get the object.
     */
    private globalData() {
    }

    public static synchronized globalData getInstance() {
        if (instance == null) {
            instance = new globalData();
        }
        return instance;
    }
}
