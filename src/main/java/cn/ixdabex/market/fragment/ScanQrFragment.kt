/*
 * The camera and the surface come from two independent sources. The camera is opened in onResume
 * and released in onPause, while the surface arrives and leaves through the SurfaceHolder
 * callbacks of a SurfaceView built in code. Both are kept in fields so that whichever arrives
 * second starts the preview. Frames then reach onPreviewFrame, where ZXing reads their luminance
 * plane.
 */
package cn.ixdabex.market.fragment

import android.hardware.Camera
import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import cn.ixdabex.market.util.eventbus.EventBus
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * 扫一扫：预览后置摄像头，识别到二维码后发出 ON_SCAN_RESULT 并关闭页面
 */
@Suppress("DEPRECATION")
class ScanQrFragment : Fragment(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private var camera: Camera? = null
    private var holder: SurfaceHolder? = null
    private val reader = QRCodeReader()
    /**
     * Stays true for the fragment's life, so frames still queued after the first decode return
     * before any work.
     */
    private var scanned = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val surfaceView = SurfaceView(requireContext())
        surfaceView.holder.addCallback(this)
        return surfaceView
    }

    override fun onResume() {
        super.onResume()
        // Camera.open() opens the first back-facing camera; null when the device has none.
        val cam = Camera.open() ?: return
        camera = cam
        cam.setPreviewCallback(this)
        // When coming back from a pause the surface already exists and the preview starts here. On
        // first launch holder is still null, so surfaceCreated starts it instead.
        holder?.let { startPreview(it) }
    }

    override fun onPause() {
        super.onPause()
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    private fun startPreview(surface: SurfaceHolder) {
        camera?.apply {
            setPreviewDisplay(surface)
            startPreview()
        }
    }

    override fun surfaceCreated(surface: SurfaceHolder) {
        holder = surface
        startPreview(surface)
    }

    override fun surfaceChanged(surface: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(surface: SurfaceHolder) {
        // Dropping the holder keeps onResume from aiming a new camera at a destroyed surface.
        holder = null
    }

    /**
     * Each preview frame is NV21, whose first width * height bytes are the luminance plane.
     */
    override fun onPreviewFrame(data: ByteArray?, cam: Camera?) {
        if (scanned || data == null || cam == null) return
        val size = cam.parameters.previewSize
        // The crop is the whole frame with no mirroring; for example, a 1280x720 preview gives a
        // 1280x720 luminance source starting at 0,0.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val result = try {
            reader.decode(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            // No readable code in this frame; the next frame tries again, and scanned stays false.
            return
        }
        scanned = true
        EventBus.post("ON_SCAN_RESULT", result.text)
        activity?.finish()
    }
}
