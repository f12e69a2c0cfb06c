/*
 * Keeps one app-wide stack of live activities and routes page changes through it. Callers push
 * each activity as it opens. Starting a page launches it from the top activity with a fade
 * transition. Pop, remove, bring-to-front and finish-all edit the stack to match the pages still
 * shown. returnResult lets the top page hand a Bundle to the page beneath it.
 */
package com.netease.ca.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.Stack;

/**
 * Activity栈管理器
 */
public final class ActivityStack {
    
    /**
     * Created on the first getInstance call, and every later call returns this same object, so all
     * pages share one stack.
     */
    private static ActivityStack instance = null; // 静态单例对象
    
    private int enterAnim = android.R.anim.fade_in; // 进入下一级页面动画
    
    private int exitAnim = android.R.anim.fade_out; // 返回上一级页面动画

    /**
     * Index 0 is the oldest page and the last element is the page now on top.
     */
    private Stack activityStack; // Activity栈
    
    /**
     * 构造函数
     */
    private ActivityStack() {
        activityStack = new Stack();
    }
    
    /**
     * 获取应用内唯一的静态单例对象
     */
    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }
    
    public final void pushActivity(Activity activity) {
        activityStack.push(activity);
    }
    
    public final void returnResult(Bundle data) {
        
        Activity activity = null;
        
        // With fewer than two entries there is no page beneath the current one, so nothing is
        // notified. Example: stack [A, B] picks A, which gets onPageBack with B's class and the
        // data if A is a BaseActivity.
        if (activityStack.size() < 2) {
            activity = null;
        } else {
            activity = (Activity) activityStack.get(activityStack.size() - 2);
        }
        
        if (activity != null && activity instanceof BaseActivity) {
            Activity prvActivity = activityStack.size() > 0 ? (Activity) activityStack.lastElement() : null; // 当前Activity
            ((BaseActivity)activity).onPageBack(prvActivity.getClass(), data);
        }        
    }

    /**
     * 启动一个新的Activity
     */
    public final void startActivity(Class clazz) {
        startActivityWithOptions(clazz, null);
    }

    /**
     * 启动一个新的Activity并配置选项
     */
    public final void startActivityWithOptions(Class clazz, ActivityIntentParams options) {
        
        // An empty stack leaves no activity to launch from, so the call does nothing.
        if (activityStack.size() > 0) {
            
            if (options == null) {
                options = new ActivityIntentParams();
            }
            
            Activity prvActivity = (Activity) activityStack.lastElement(); // 上级Activity
            
            // CLEAR_TOP is swapped for REORDER_TO_FRONT plus SINGLE_TOP, and this stack is trimmed
            // here instead. The loop starts below the top because the top is the launching page.
            // Example: stack [A, B, C, D] with target B finishes and removes C, stops at B and
            // leaves [A, B, D]. If no B is present, every entry but D goes. The new flags are
            // written into the caller's options object.
            if ((options.flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                
                options.flags &= ~Intent.FLAG_ACTIVITY_CLEAR_TOP;
                options.flags |= Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP;
                
                // 移除栈中位于目标Activity之上的Activity
                for (int i = activityStack.size() - 1 - 1; i >= 0; i--) {
                    Activity elementActivity = (Activity) activityStack.get(i);
                    if (elementActivity.getClass().equals(clazz)) { // 找到目标Activity时停止
                        break;
                    }
                    activityStack.remove(i);
                    elementActivity.finish();
                }
            }
            
            Intent intent = new Intent(prvActivity, clazz);
            intent.addFlags(options.flags);
            if (options.extras != null) {
                intent.putExtras(options.extras);
            }
            
            prvActivity.startActivity(intent);
            
            try {
                // If the reflective lookup or call throws, only the transition is skipped, and the
                // launch already made still stands.
                Method overridePendingTransition = Activity.class.getMethod("overridePendingTransition", new Class[]{int.class, int.class});
                overridePendingTransition.invoke(prvActivity, new Object[]{enterAnim, exitAnim});
            } catch (Exception e) {
                // Ignore
            }
            
            // The launching page is finished but this method does not take it out of the stack.
            if (options.finishCurrent) {
                prvActivity.finish();
            }
        }
    }
    
    /**
     * 移除当前Activity
     */
    public final void popActivity() {
        int index = activityStack.size();
        if (index > 0) {
            Activity activity = (Activity) activityStack.lastElement(); // 获取当前的Activity
            activityStack.remove(index - 1); // 将当前Activity出栈
            activity.finish(); // 销毁当前Activity
        }
    }

    /**
     * 移除一个指定的Activity
     */
    public final void removeActivity(Activity activity) {
        if (!activityStack.isEmpty()) {
            // Only the last occurrence is removed, and the activity is not finished. An activity
            // that is not in the stack leaves it unchanged.
            int index = activityStack.lastIndexOf(activity);
            if (index >= 0) {
                activityStack.remove(index);
            }
        }
    }
    
    /**
     * 销毁所有Activity
     */
    public final void finishAll() {
        // Finishes from top to bottom, then empties the stack so no finished activity stays held
        // here.
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            ((Activity) activityStack.elementAt(i)).finish(); // 销毁Activity
        }
        activityStack.clear(); // 清空栈
    }
    
    /**
     * 将指定的Activity移动到栈顶
     */
    public final void bringToFront(Activity activity) {
        // Moves the last occurrence to the top of this stack only, and an activity that is not
        // present is ignored.
        int index = activityStack.lastIndexOf(activity);
        if (index != -1) {
            activityStack.remove(index);
            activityStack.push(activity);
        }
    }
}
