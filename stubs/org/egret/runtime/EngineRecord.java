// Part of the engine's stand-in (stubs/engine.c): hands its record of calls to the tests and the start.
package org.egret.runtime;

public class EngineRecord {

    static {
        System.loadLibrary("egret");
    }

    /**
     * Every call the engine has had since the last clear, one line each: its name and arguments.
     */
    public static native String calls();

    public static native void clear();
}
