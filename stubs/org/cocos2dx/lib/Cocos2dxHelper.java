/*
 * Stand-in for the cocos2d-x engine's helper (the engine is not rebuilt): runs each runnable, in
 * order, on one long-lived thread of its own, the GL thread.
 */
package org.cocos2dx.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Cocos2dxHelper {
    private static final ExecutorService glThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "GLThread");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void runOnGLThread(Runnable runnable) {
        glThread.execute(runnable);
    }
}
