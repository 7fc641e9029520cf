/*
 * Wraps an AgentWeb-built WebView in a FrameLayout and passes page events back to the app.
 * Construction only finds the host Activity and prepares an indicator builder; getBuilder and
 * getAgentWeb create the web view lazily on first use, so builder settings must come before that.
 * The chrome client shows fullscreen custom views, forwards titles to OnEventListener, and sends
 * file-chooser requests through a permission request to ImagePermissionCallback or
 * VideoPermissionCallback. Those store the page's callback in fileChooserCallback, and
 * onActivityResult answers it and clears it.
 */
package cn.ixdabex.market.widget.web

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import cn.ixdabex.market.R
import cn.ixdabex.market.base.BaseView
import cn.ixdabex.market.constant.UserData
import cn.ixdabex.market.model.JsEventModel
import cn.ixdabex.market.util.FileUtil
import cn.ixdabex.market.util.JsonUtil

import com.hjq.permissions.XXPermissions
import com.just.agentweb.AgentWeb
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class MyWebView : FrameLayout {
    /**
     * This is built once by getAgentWeb and stays null until then.
     */
    private var agentWeb: AgentWeb? = null
    /**
     * This is found by unwrapping the constructor's context. createImageFile, onShowFileChooser
     * and the permission callbacks all use it with !!, so it must resolve to an Activity.
     */
    internal var activity: Activity? = null
    private var builder: AgentWeb.CommonBuilder? = null
    private var indicatorBuilder: AgentWeb.IndicatorBuilder? = null
    private var onEventListener: OnEventListener? = null

    /**
     * The permission callbacks set this just before they launch an activity; onActivityResult
     * answers it once and then clears it.
     */
    internal var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * This holds the path of the last file from createImageFile and is used when the camera
     * returns no data URI.
     */
    private var takePhotoPath: String? = null


    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    fun setOnEventListener(onEventListener: OnEventListener) {
        this.onEventListener = onEventListener
    }

    fun setWebViewClient(webViewClient: WebViewClient) {
        val builder = getBuilder()
        if (builder != null) {
            builder.setWebViewClient(webViewClient)
        }

    }

    private fun init(context: Context) {
        activity = getActivityFromContext(context)
        indicatorBuilder = AgentWeb.with(activity)//传入Activity or Fragment
            .setAgentWebParent(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Walks the baseContext chain; for example, a ContextThemeWrapper around an Activity yields
     * that Activity. A chain that reaches a non-wrapper first gives null.
     */
    private fun getActivityFromContext(context: Context): Activity? {
        var ctx = context
        while (ctx is ContextWrapper) {
            if (ctx is Activity) {
                return ctx
            }
            ctx = ctx.baseContext
        }
        return null
    }

    fun getBuilder(): AgentWeb.CommonBuilder? {

        // Creates the builder lazily, with the default progress indicator in colorPrimary. init
        // sets indicatorBuilder in both constructors, which the !! relies on.
        if (builder == null) {

            builder = indicatorBuilder!!.useDefaultIndicator(ContextCompat.getColor(context, R.color.colorPrimary))

        }
        return builder
    }

    /**
     * Replaces the builder with one that has no progress indicator. It only matters before
     * getAgentWeb first runs, because the web view is built from the builder once.
     */
    fun noIndicator() {
        builder = indicatorBuilder?.closeIndicator()
    }

    @Throws(IOException::class)
    internal fun createImageFile(): File {
        // The prefix has the form JPEG_<yyyyMMdd_HHmmss>_. createTempFile adds random characters
        // before ".jpg", so two calls in the same second still get distinct files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = activity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )
        // The path is recorded so onActivityResult can find the photo when the camera result
        // carries no data.
        takePhotoPath = image.absolutePath
        return image
    }

    fun getAgentWeb(): AgentWeb {
        if (agentWeb == null) {
            // The chrome client is attached only here, when the AgentWeb is first created.
            agentWeb = getBuilder()!!.setWebChromeClient(object : WebChromeClient() {
                private var customView: View? = null
                private var customViewCallback: CustomViewCallback? = null


                override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                    // A second show request while a view is displayed hides the current view
                    // instead of showing the new one.
                    if (customView != null) {
                        onHideCustomView()
                        return
                    }
                    customView = view
                    val parent = view?.parent
                    // The view is detached from any old parent first, because addView throws for a
                    // view that already has a parent.
                    if (parent is ViewGroup) {
                        parent.removeView(customView)
                    }
                    customViewCallback = callback
                    addView(customView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                }

                override fun onHideCustomView() {
                    super.onHideCustomView()
                    if (customView == null) {
                        return
                    }
                    removeView(customView)
                    customView = null
                    if (customViewCallback != null) {
                        // Lets WebView know its custom view has been removed.
                        customViewCallback!!.onCustomViewHidden()
                    }
                    customViewCallback = null
                    setVisibility(VISIBLE)
                }

                override fun onReceivedTitle(view: WebView?, title: String?) {
                    super.onReceivedTitle(view, title)
                    if (onEventListener != null)
                        onEventListener!!.onTitle(title)
                }

                override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams): Boolean {
                    val acceptTypes = fileChooserParams.getAcceptTypes()
                    for (type in acceptTypes) {
                        if (type.contains("video")) {
                            XXPermissions.with(activity!!)
                                .permission(Manifest.permission.CAMERA)
                                .request(VideoPermissionCallback(this@MyWebView, filePathCallback))
                            // Returning true claims the request, so the page waits until
                            // filePathCallback receives a value or null.
                            return true
                        }
                    }
                    // Images need both CAMERA and READ_MEDIA_IMAGES; the callback gets onGranted
                    // or onDenied depending on the outcome.
                    XXPermissions.with(activity!!)
                        .permission(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
                        .request(ImagePermissionCallback(this@MyWebView, filePathCallback))
                    return true
                }


                // Passes the request to the base client unchanged.
                override fun onPermissionRequest(request: PermissionRequest?) {
                    super.onPermissionRequest(request)
                }
            }).createAgentWeb()
                .get()

            // The settings below are applied only on the first build, after
            // createAgentWeb().get().
            val webSettings = if (agentWeb != null && agentWeb!!.agentWebSettings != null) agentWeb!!.agentWebSettings.webSettings else null
            webSettings?.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
            webSettings?.cacheMode = WebSettings.LOAD_DEFAULT
            webSettings?.domStorageEnabled = true
            webSettings?.javaScriptEnabled = true
            webSettings?.loadWithOverviewMode = true
            webSettings?.useWideViewPort = true
            webSettings?.builtInZoomControls = false
            webSettings?.savePassword = false
            // Strip the UC browser token and append the app identifiers
            val userAgent = webSettings?.userAgentString
            // Only the exact token with a space on each side is removed, and UserData.oaid is
            // appended as the deviceId field.
            webSettings?.userAgentString = userAgent?.replace(Regex(" UCBrowser/11.6.4.950 "), "") +
                ";kyc/h5face;kyc/2.0;ChinaMarketAndroid;[appversion=26030500][deviceId=${UserData.oaid}]"
            webSettings?.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
            // The bridge is registered only when the host Activity is a BaseView; pages reach it
            // as the global object postAppMessage.
            val baseView = activity as? BaseView
            if (baseView != null && agentWeb != null) {
                agentWeb!!.jsInterfaceHolder?.addJavaObject("postAppMessage", AndroidInterface(baseView, this))
            }
        }
        // These scroll flags run on every call, not only on the first build.
        if (agentWeb != null) {
            agentWeb?.webCreator?.webView?.setVerticalScrollBarEnabled(false)
        }
        if (agentWeb != null) {
            agentWeb?.webCreator?.webView?.setOverScrollMode(View.OVER_SCROLL_NEVER)
        }
        return agentWeb!!
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // With no stored callback there is nothing to answer, so the result is ignored.
        // requestCode isn't checked.
        if (fileChooserCallback == null) return

        var results: Array<Uri>? = null

        // On cancel or failure, results stays null, which tells the page that no file was chosen.
        if (resultCode == Activity.RESULT_OK) {
            // A camera given an output file may answer with an empty intent: the photo is there.
            val stringUri = data?.dataString
            if (stringUri != null) {
                results = arrayOf(Uri.parse(stringUri))
            } else if (takePhotoPath != null) {
                results = arrayOf(FileUtil.getUriFromPath(context, takePhotoPath!!))
            }
        }

        // The callback is answered once, and then both fields are cleared so a later result can't
        // reuse them.
        fileChooserCallback!!.onReceiveValue(results)
        fileChooserCallback = null
        takePhotoPath = null
    }

    fun loadUrl(url: String?) {

        // Every call goes through getAgentWeb, so the first load also builds the web view.
        this.getAgentWeb().urlLoader!!.loadUrl(url)
    }

    fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {

        this.getAgentWeb().urlLoader!!.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }


    /**
     * These forward the host's lifecycle to AgentWeb, and each one builds the web view first if it
     * doesn't exist yet.
     */
    fun pause() {
        this.getAgentWeb().webLifeCycle!!.onPause()
    }

    fun resume() {
        this.getAgentWeb().webLifeCycle!!.onResume()
    }

    fun destroy() {
        this.getAgentWeb().webLifeCycle!!.onDestroy()
    }

    fun callH5(model: JsEventModel) {
        // Serialises the model with JsonUtil and passes the result to the string overload.
        callH5(JsonUtil.jsonToString(model))
    }

    fun callH5(json: String) {
        // Calls the page's global appToH5 function with the JSON string as its argument.
        getAgentWeb().jsAccessEntrace.quickCallJs("appToH5",json)
    }

    companion object {
        /**
         * VideoPermissionCallback launches the camera with REQUEST_VIDEO as its request code.
         */
        const val REQUEST_VIDEO = 123
        const val REQUEST_FILE = 124
    }


    /**
     * Receives page titles from onReceivedTitle; the title may be null.
     */
    interface OnEventListener {
        fun onTitle(title: String?)
    }
}
