package com.jd.jdcache

import android.view.View
import android.webkit.ValueCallback

/**
 * Any web view can be adapted by supplying script evaluation, a JavaScript bridge, reload and its
 * backing view.
 */
interface JDCacheWebView {

    /**
     * Execute the javascript sent by the native to the web side.
     *
     * @param script         javascript
     * @param resultCallback result
     */
    fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>)

    /**
     * Expose a native object to the web side.
     *
     * @param obj             An instance of a Java object.
     * @param interfaceName   Used by JavaScript to call the method on the object.
     */
    fun addJavascriptInterface(obj: Any, interfaceName: String)


    /**
     * The Android View that shows the page.
     */
    val view: View

    /**
     * Reload the current page.
     */
    fun reload()
}
