/*
 * A process-wide singleton that reads the default display's pixel width and height once, when the
 * first getInstance call builds it, and keeps those numbers unchanged afterward.
 */
package com.github.cytavel

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 *
 * @Description: 获取当前屏幕的宽高
 *
 */
class ScreenSizeUtils private constructor(mContext: Context) {
    val screenWidth: Int
    val screenHeight: Int

    companion object {
        private var instance: ScreenSizeUtils? = null
        /**
         * Only the first call's context is used, since later calls return the cached instance and
         * ignore their argument.
         */
        fun getInstance(mContext: Context): ScreenSizeUtils? {
            if (instance == null) {
                // The second null check inside the lock stops two threads that both saw null from
                // building two instances.
                synchronized(ScreenSizeUtils::class.java) {
                    if (instance == null) {
                        instance = ScreenSizeUtils(mContext)
                    }
                }
            }
            return instance
        }
    }

    init {
        val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metric = DisplayMetrics()
        wm.defaultDisplay.getMetrics(metric)
        screenWidth = metric.widthPixels // 屏幕宽度（像素）
        screenHeight = metric.heightPixels // 屏幕高度（像素）
    }
}
