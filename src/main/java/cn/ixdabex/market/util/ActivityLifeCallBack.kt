/*
 * Tracks live activities as an application-wide lifecycle listener: creation pushes an activity
 * onto a shared stack and destruction removes it, so the top is the newest live activity. Start
 * and stop events keep a count of started activities that flags when none is visible. Helpers
 * finish activities selectively or all at once, or end the process.
 */
package cn.ixdabex.market.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Process
import cn.ixdabex.market.activity.MainActivity
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.basic.PictureSelectorTransparentActivity
import java.util.Stack
import kotlin.system.exitProcess

object ActivityLifeCallBack : Application.ActivityLifecycleCallbacks {
    /**
     * Ordered by creation; the top is what currentActivity returns.
     */
    var activityStack: Stack<Activity> = Stack()
    var mActivityCount: Int = 0

    var isFromBackground: Boolean = false

    fun containsActivity(target: Class<*>): Boolean {
        for (activity in activityStack) {
            if (activity.javaClass == target) {
                return true
            }
        }
        return false
    }

    private fun addActivity(activity: Activity) {
        // Removing first keeps each activity at most once and moves a re-added one to the top.
        activityStack.remove(activity)
        activityStack.add(activity)
    }

    private fun removeActivity(activity: Activity?) {
        if (activityStack.isEmpty() || activity == null) {
            return
        }
        activityStack.remove(activity)
    }

    /**
     * 退出应用程序,并关闭后台进程
     */
    fun exitApp() {
        for (activity in activityStack) {
            if (!activity.isFinishing) {
                activity.finish()
            }
        }
        // Finish requests are issued first, then the process is killed outright.
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        addActivity(activity)
        // Only the picture-selector screens get navigation-bar padding here.
        if (activity is PictureSelectorSupporterActivity || activity is PictureSelectorTransparentActivity) {
            NavigationBarUtil.applyNavigationBarPadding(activity)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        mActivityCount++
        isFromBackground = false
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        // Reaching zero means no activity is started, e.g. going from 1 to 0 when the last visible
        // one stops; the next start clears the flag.
        mActivityCount--
        if (mActivityCount == 0) {
            isFromBackground = true
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        removeActivity(activity)
    }

    fun currentActivity(): Activity? {
        if (activityStack.isEmpty()) {
            return null
        }
        // The top is the most recently created activity still alive.
        return activityStack.lastElement()
    }

    fun removeAllExceptMain() {
        removeAllExcept(MainActivity::class.java)
    }

    fun removeAllExceptLogin() {
        // Finishes every tracked activity, with no exception for any class.
        for (activity in activityStack) {
            activity.finish()
        }
    }

    fun removeAllExcept(vararg objects: Any) {
        for (activity in activityStack) {
            var isFound = false
            for (clazz in objects) {
                // Exact class match only, so a subclass of a listed class is still finished.
                if (activity.javaClass == clazz) {
                    isFound = true
                }
            }
            if (!isFound) activity.finish()
        }
    }
}
