/*
 * Runs one-shot wake-up timers for TimerCallback objects through AlarmManager, using a lazily
 * built singleton bound to the CaApp context. schedule re-arms the entry of a known callback, or
 * creates an entry with a fresh request id, its own URI and a broadcast PendingIntent. It stores
 * that entry in pendingTimers and registers the receiver when the first timer appears. Each alarm
 * fires 120 seconds after it is set. cancel and removeEntry cancel the alarm, drop the entry and
 * unregister the receiver once none remain.
 */
package com.netease.ca.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.util.SparseArray;

import com.netease.ca.app.CaApp;
import com.netease.ca.core.TimerCallback;

/**
 * 基于AlarmManager的定时管理器类。
 *
 */
public final class TimerManager {

    /**
     * Keeps registerReceiver and unregisterReceiver calls paired for the single receiver.
     */
    private static boolean registered;//广播接收器是否已注册
    private static TimerManager instance;//实例对象
    /**
     * Only grows, so each new entry gets a distinct id starting at 1, and ids are never reused.
     */
    private static int requestCounter = 0;//请求个数

    private static final Uri TIMER_URI = Uri.parse("content://wb/timermanager");

    private final AlarmManager alarmManager;//闹铃管理器
    private final Context context;//应用上下文
    private BroadcastReceiver receiver;//广播接收器对象

    /**
     * Keyed by request id with TimerEntry values. findEntry searches it by callback with a linear
     * scan.
     */
    final SparseArray pendingTimers;//请求id到定时条目的映射

    /**
     * 定时管理器类构造函数
     * @param context 应用上下文
     */
    private TimerManager(Context context) {
        this.receiver = new TaskReceiver(this);
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.pendingTimers = new SparseArray();
    }

    /**
     * 获取定时管理器实例对象
     * @return instance 定时管理器实例对象
     */
    public static synchronized TimerManager getInstance() {
        if (instance == null) {
            instance = new TimerManager(CaApp.getInstance());
        }
        return instance;
    }

    /**
     * 当前线程休眠指定毫秒数
     * @param millis 休眠时长
     */
    public static void sleep(long millis){
        try {
            Thread.sleep(millis);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    /**
     * 递增请求个数
     * @return requestCounter 请求个数
     */
    private static synchronized int nextRequestId() {
        return ++requestCounter;
    }

    /**
     * 设置触发时间
     * @param entry 闹铃单元
     */
    private synchronized void scheduleAlarm(TimerEntry entry) {
        // For example, an elapsedRealtime of 1,000,000 gives a trigger at 1,120,000. The
        // boot-based clock keeps counting while the device sleeps.
        long triggerTime = 120000L + SystemClock.elapsedRealtime();
        long loopTime = 0L;

        if (loopTime > 0L) {
            this.alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, loopTime, entry.pendingIntent);
            entry.repeating = true;
        } else {
            // ELAPSED_REALTIME_WAKEUP matches the elapsedRealtime base above.
            this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, entry.pendingIntent);
            entry.repeating = false;
        }
    }

    /**
     * 查找指定回调对应的定时条目
     * @param callback 活动回调
     * @return 查找到的定时条目,未找到时为null
     */
    private TimerEntry findEntry(TimerCallback callback) {
        // Matching is by reference, so two distinct but equal callback objects get separate
        // timers.
        for (int i = 0; i < this.pendingTimers.size(); ++i) {
            TimerEntry entry = (TimerEntry) this.pendingTimers.valueAt(i);
            if (entry.callback == callback) {
                return entry;
            }
        }

        return null;
    }

    /**
     * 删除定时条目
     * @param entry 定时条目
     */
    synchronized void removeEntry(TimerEntry entry) {
        //取消闹铃
        this.alarmManager.cancel(entry.pendingIntent);

        //删除定时活动
        int idx = this.pendingTimers.indexOfValue(entry);
        // An entry that was already removed gives a negative index and is skipped here. Removing
        // it twice only cancels its alarm again.
        if (idx >= 0) {
            this.pendingTimers.delete(this.pendingTimers.keyAt(idx));
        }

        //移除闹铃等待监听
        if (this.pendingTimers.size() == 0 && registered) {
            this.context.unregisterReceiver(this.receiver);
            registered = false;
        }
    }

    /**
     * 设置定时器活动监听器
     * @param callback 定时触发时的回调
     */
    public final void schedule(TimerCallback callback) {
        TimerEntry e = this.findEntry(callback);
        // Scheduling a known callback again cancels its pending alarm and re-arms it from now
        // under the same request id. It never adds a second entry.
        if (e != null) {
            this.alarmManager.cancel(e.pendingIntent);
        } else {
            e = new TimerEntry();
            //设置请求id
            int requestId = nextRequestId();
            e.callback = callback;
            //为请求添加参数
            Uri uri = ContentUris.withAppendedId(TIMER_URI, requestId);
            // The appended id makes each Intent's data URI distinct, so getBroadcast returns a
            // separate PendingIntent per entry even though every call uses request code 0.
            Intent intent = (new Intent("com.netease.wb.intent.action.TIMERMANAGER"))
                    .setDataAndType(uri, "vnd.netease.wb/timermanager");
            //创建广播PendingIntent
            e.pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, 0);

            // This check runs before append, so an empty map means this is the first timer. The
            // static flag prevents a second registration.
            if (this.pendingTimers.size() == 0 && !registered) {
                IntentFilter filter = IntentFilter
                        .create("com.netease.wb.intent.action.TIMERMANAGER", "vnd.netease.wb/timermanager");
                this.context.registerReceiver(this.receiver, filter);
                registered = true;
            }

            //保存请求
            this.pendingTimers.append(requestId, e);
        }
        this.scheduleAlarm(e);
    }

    /**
     * 删除闹铃指定活动
     * @param callback 要取消的回调
     */
    public final void cancel(TimerCallback callback) {
        TimerEntry entry = this.findEntry(callback);
        if (entry != null) {
            this.removeEntry(entry);
        }
    }
}
