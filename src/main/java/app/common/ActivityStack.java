/*
 * Process-wide list of open pages, filled by BaseActivity's onCreate and onDestroy, plus a static
 * reference to the main page. Changes and reads of the list hold the instance lock. exit and
 * netStateChanged copy the list under the lock and call the pages after releasing it, so pages can
 * unregister during those calls. exit finishes every page and the main page, unregisters receivers
 * and then kills the process.
 */
package app.common;

import android.app.Activity;
import android.os.Process;
import android.util.Log;

import ald.skb.ui.BaseActivity;
import ald.skb.ui.MainActivity;

import com.evvidor.boxe2.TycApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开中的页面列表; 退出应用时关闭全部页面
 */
public class ActivityStack {
    /** 主页面 (MainActivity 在 onCreate 中设置) */
    public static MainActivity mainActivity;

    private static final ActivityStack instance = new ActivityStack();
    private final List<Activity> activities = new ArrayList<Activity>();

    public static ActivityStack getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        // Duplicates are ignored, so a page appears at most once.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 退出应用: 关闭全部页面和主页面, 注销网络监听, 结束进程
     *
     * @param code 退出原因 (0 用户退出, 99 未经启动页打开), 记入日志
     */
    public void exit(int code) {
        Log.i("ActivityStack", "exit " + code);
        List<Activity> list;
        synchronized (this) {
            // Copied and cleared under the lock; removeActivity calls caused by finish later do
            // nothing to the emptied list.
            list = new ArrayList<Activity>(activities);
            activities.clear();
        }
        for (Activity activity : list) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        if (mainActivity != null && !mainActivity.isFinishing()) {
            mainActivity.finish();
        }
        mainActivity = null;
        if (TycApplication.getInstance() != null) {
            TycApplication.getInstance().unregisterReceivers(false);
        }
        // Kills this app's own process, so nothing queued after exit runs.
        Process.killProcess(Process.myPid());
    }

    /**
     * 最上面的 (最后打开的) 页面, 没有时为 null
     */
    public synchronized Activity currentActivity() {
        // Pages are appended as they are created, so the last entry is the most recently opened
        // page that is still registered.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * 通知每个未销毁的页面网络已变化（LdNetStateReceiver调用）
     */
    public void netStateChanged() {
        List<Activity> list;
        synchronized (this) {
            list = new ArrayList<Activity>(activities);
        }
        for (Activity activity : list) {
            ((BaseActivity) activity).netStateChanged();
        }
    }

    /**
     * 页面的用户消息数通知转给主页面
     */
    public void updateUserNotice(int num) {
        // The main page is null before MainActivity sets it and after exit clears it, in which
        // case the count is dropped.
        if (mainActivity != null) {
            mainActivity.updateUserNotice(num);
        }
    }
}
