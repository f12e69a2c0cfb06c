/*
 * Application class that publishes itself as a static singleton in onCreate, sets up Logger, and
 * hands out three working directories, creating each one when it is missing. A ready flag starts
 * false on each onCreate and becomes true only through markReady; callers read it through isReady.
 */
package com.netease.ca.app;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.netease.ca.platform.FileHandle;
import com.netease.ca.net.FileResource;
import com.netease.ca.net.Logger;

/**
 * 通讯录助手应用类。
 *
 */
public class CaApp extends Application {

    //信息标识
    private final String TAG = "CaApp";
    //应用实例对象
    private static CaApp instance = null;
    //恢复文件路径
    private String recoverPath;
    //备份通讯录路径
    private String backupPath;
    //推荐文件路径
    private String recommendPath;
    //就绪标志
    private boolean ready;

    /**
     * CaApp类的构造函数。
     */
    public CaApp() {
        super();
    }

    /**
     * 获取CaApp类实例。如果实例没有创建
     * 则抛出NullPointerException异常。
     *
     * @return instance 返回CaApp类实例
     */
    public static CaApp getInstance() {
        // Any call before onCreate has run throws, so code that can run earlier in the process
        // must not use getInstance.
        if (instance == null) {
            throw new NullPointerException("app not create or be terminated!");
        }
        return instance;
    }

    /**
     * 获取恢复文件路径
     *
     * @return recoverPath 恢复路径
     */
    public final String getRecoverPath() {
        // The path is cached after the first call, and only a null or blank value is rebuilt. For
        // example, a dataDir of /data/data/pkg gives /data/data/pkg/recover/, and the directory is
        // created if it is absent.
        if (recoverPath == null || recoverPath.trim().length() <= 0) {
            //命名路径为"/data/data/包名/recover/"
            recoverPath = String.format("%s/recover/", getApplicationInfo().dataDir);
            Logger.log(TAG, "recover path = " + recoverPath);
            FileHandle handle = new FileResource(recoverPath, (byte) 0);
            if (!handle.exists()) {
                handle.mkdirs();//创建文件目录
            }
        }
        return recoverPath;
    }

    /**
     * 获取备份通讯录的路径
     *
     * @return backupPath 通讯录备份路径
     */
    public final String getBackupPath() {
        // Unlike the recover and recommend paths, this one is rebuilt and logged on every call. It
        // follows whether external storage is mounted at that moment, so it can move between the
        // card and the private data directory from one call to the next.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            backupPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            //若外部存储空间可用,路径为"sdcard/netease/contactassist/backup/"
            backupPath += "/netease/contactassist/backup/";
        } else {
            backupPath = String.format("%s/backup/", getApplicationInfo().dataDir);
        }
        Logger.log(TAG, "backup path = " + backupPath);
        FileHandle handle = new FileResource(backupPath, (byte) 0);
        if (!handle.exists()) {
            // The mkdirs result is only logged, and the path is returned even when creation fails.
            boolean mkdirs = handle.mkdirs();
            Logger.log(TAG, "mkdirs backup return = " + mkdirs);
        }
        return backupPath;
    }

    /**
     * 获取推荐文件路径
     *
     * @return recommendPath 推荐文件路径
     */
    public final String getRecommendPath() {
        // This uses the same caching rule as getRecoverPath, but under the recommend subdirectory
        // of dataDir.
        if (recommendPath == null || recommendPath.trim().length() <= 0) {
            //命名路径为"/data/data/包名/recommend/"
            recommendPath = String.format("%s/recommend/", getApplicationInfo().dataDir);
            Logger.log(TAG, "recommend path = " + recommendPath);

            FileHandle handle = new FileResource(recommendPath, (byte) 0);
            if (!handle.exists()) {
                //创建文件目录
                handle.mkdirs();
            }
        }
        return recommendPath;
    }

    /**
     * 获取就绪标志
     *
     * @return 就绪标志
     */
    public final boolean isReady() {
        return ready;
    }

    /**
     * 标记为就绪
     */
    public final void markReady() {
        ready = true;
    }

    /**
     * 应用创建时保存实例并初始化日志
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        // instance is set after super.onCreate and before Logger.init, so getInstance works from
        // this point on.
        instance = this;
        //初始化日志系统
        Logger.init(getPackageName(), "ca");
        // The ready flag is not persisted, so every new process starts not ready until markReady
        // is called.
        ready = false;
    }

    /**
     * 应用终止时记录日志
     */
    @Override
    public void onTerminate() {
        Log.i(TAG, "onTerminate");
        super.onTerminate();
    }
}
