/*
 * Streams an HTTP response body into a file and reports percent progress to a listener. It also
 * builds and launches package-install intents through a FileProvider, checks a file's ISO box
 * header for HEIF brands, reads asset text, and saves bitmaps as JPEGs into a DCIM album. Bitmap
 * saving branches on SDK level. Before Q it writes a file under the public DCIM folder and asks
 * the media scanner to index it. From Q on it inserts a pending MediaStore row built by
 * getImageContentValues, writes through the resolver, then clears the pending flag. Most failures
 * are caught and printed, and come back as null, false, an empty string or an onError call rather
 * than thrown.
 */
package cn.ixdabex.market.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import cn.ixdabex.market.util.http.DownloadUtil
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import retrofit2.Response
import okhttp3.ResponseBody

object FileUtil {
    /**
     * Folder name used both in the pre-Q file path and in the MediaStore RELATIVE_PATH, so both
     * branches put images in the same album.
     */
    const val DEFAULT_DIR = "dajiMarket"

    /**
     * A null body returns without calling the listener at all. Otherwise the body is copied in
     * 4096-byte chunks, followed by one onSuccess call. Any exception during the copy, or thrown
     * by onSuccess itself, goes to onError.
     */
    fun downloadSaveFile(
        response: Response<ResponseBody>,
        file: File,
        listener: DownloadUtil.DownloadListener,
    ) {
        var inputStream: InputStream? = null
        var fos: OutputStream? = null

        val body: ResponseBody? = response.body()
        if (body != null) {
            try {
                inputStream = body.byteStream()
                fos = FileOutputStream(file)
                // This is the length the server reports. The percent is based on it rather than on
                // the bytes actually expected; without a length (-1) no progress is reported.
                val total = body.contentLength()
                var sum: Long = 0
                val data = ByteArray(4096)
                var len: Int
                // The also block stores the count in len before the comparison; read returns -1 at
                // end of stream.
                while (inputStream.read(data).also { len = it } != -1) {
                    fos.write(data, 0, len) //写文件
                    sum += len.toLong()
                    // With total 8192 and sum 2048 this gives 25. When total is not positive the
                    // value is still computed but never sent.
                    val progress = (sum * 100.0 / total).toInt()
                    //下载中更新进度条
                    if (total > 0) listener.onProgress(progress)
                }
                fos.flush()

                // 下载完成
                if (listener is DownloadUtil.HeaderDownloadListener) {
                    listener.onSuccess(file, response.headers())
                } else {
                    listener.onSuccess(file)
                }
            } catch (e: Exception) {
                listener.onError(e)
                e.printStackTrace()
            } finally {
                try {
                    inputStream?.close()
                    fos?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * 打开安装apk的页面
     *
     * @param context  上下文
     * @param file 文件对象
     */
    fun installApk(context: Context, file: File, authority: String) {
        // Starts the intent directly; the intent carries FLAG_ACTIVITY_NEW_TASK, so a non-Activity
        // context can be passed.
        val intent = getInstallIntent(context, file, authority)
        context.startActivity(intent)
    }

    /**
     * 获取安装apk的Intent
     *
     * @param context  上下文
     * @param file 文件对象
     */
    fun getInstallIntent(context: Context, file: File, authority: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        // Without this flag, starting from a non-Activity context such as the application would
        // throw.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)//添加这一句表示对目标应用临时授权该Uri所代表的文件

        // FileProvider.getUriForFile throws IllegalArgumentException if the file is not under a
        // path configured for this authority.
        val apkUri =
            FileProvider.getUriForFile(context, authority, file)
        // The APK MIME type routes the intent to the package installer; the read grant above lets
        // it open the content URI.
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        return intent
    }

    /**
     * 通过读取文件头判断是否为HEIF/HEIC文件
     * 文件第5到8个字节为"ftyp"，第9到12个字节为品牌标识：heic、heix、hevc、hevx
     *
     * @return HEIF/HEIC文件的品牌标识，不是HEIF/HEIC文件或读取失败时为null
     */
    fun isHeifByFileHeader(filePath: String): String? {
        // 用于读取文件的前12个字节（ISO文件格式的基本头部信息长度）
        val headerSize = 12
        // Returns null for a missing file or one shorter than 12 bytes, before opening it.
        val file = File(filePath)
        // 如果文件不存在或大小不足，无法读取头部信息
        if (!file.exists() || file.length() < headerSize) {
            return null
        }
        try {
            FileInputStream(file).use { fis ->
                // 读取文件的前12个字节
                val header = ByteArray(headerSize)
                // 如果实际读取的字节数不等于期望值，说明读取错误
                val bytesRead = fis.read(header)
                // A single read may return fewer bytes than asked; that case counts as not HEIF
                // and is not retried.
                if (bytesRead != headerSize) {
                    return null
                }
                // 提取第5到8个字节(索引4,5,6,7)作为box类型，第9到12个字节(索引8,9,10,11)作为品牌标识
                val boxType = String(header, 4, 4)
                val brand = String(header, 8, 4)
                // 检查是否是HEIF或HEIC文件
                if ("ftyp" == boxType && ("heic" == brand || "heix" == brand || "hevc" == brand || "hevx" == brand)) {
                    return brand
                }
                return null
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 根据filepath得到文件uri
     *
     * @param context 上下文
     * @param filePath 文件路径
     */
    fun getUriFromPath(context: Context, filePath: String): Uri {
        // The authority is fixed as the package name plus ".fileProvider", unlike
        // getInstallIntent, which takes it from the caller; it must match the manifest provider
        // exactly, including case.
        return FileProvider.getUriForFile(
            context,
            context.applicationInfo.packageName + ".fileProvider",
            File(filePath)
        )
    }

    /**
     * Appends "\n" after every line, so the result always ends with a newline when the asset has
     * any lines. An IOException, such as a missing asset, is printed, and whatever was read so far
     * is returned, empty if opening failed.
     */
    fun readTextFromAssets(context: Context, fileName: String): String {
        val stringBuilder = StringBuilder()
        try {
            val assetManager = context.assets
            val inputStream: InputStream = assetManager.open(fileName)
            val reader = BufferedReader(InputStreamReader(inputStream))
            var line: String?
            while ((reader.readLine().also { line = it }) != null) {
                stringBuilder.append(line).append("\n") // 直接拼接字符串
            }
            reader.close()
            inputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return stringBuilder.toString()
    }

    /**
     * 保存Bitmap 到相册
     */
    fun saveBitmapToAlbum(context: Context, bitmap: Bitmap?): Boolean {
        // A null bitmap returns false without touching storage.
        if (bitmap == null) {
            return false
        }
        // Both branches use JPEG quality 100.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            saveBitmapToAlbumBeforeQ(context, bitmap, 100)
        } else {
            saveBitmapToAlbumAfterQ(context, bitmap, 100)
        }
    }

    /**
     * android 10之前
     */
    private fun saveBitmapToAlbumBeforeQ(
        context: Context,
        bitmap: Bitmap,
        quality: Int,
    ): Boolean {
        var isSuccess = false
        val dcim =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        // Gives a path like DCIM/dajiMarket/<current millis>.jpg, so each save gets a new name.
        val file = File(dcim, "$DEFAULT_DIR${File.separator}${System.currentTimeMillis()}.jpg")
        var os: OutputStream? = null
        try {
            if (!file.exists()) {
                // Creates the album folder first so createNewFile does not fail on a missing
                // parent.
                file.parentFile.mkdirs()
                file.createNewFile()
            }
            os = BufferedOutputStream(FileOutputStream(file))
            isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os)
            // The caller's bitmap is recycled on this branch, so it must not be drawn or reused
            // afterwards; the Q-and-later branch leaves it untouched.
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                os?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        //扫描文件更新图库
        MediaScannerConnection.scanFile(
            context,
            arrayOf(file.absolutePath),
            arrayOf("image/*")
        ) { _, _ -> }
        return isSuccess
    }

    /**
     * 保存图片到相册 Android 10+支持方式
     */
    private fun saveBitmapToAlbumAfterQ(
        context: Context,
        bitmap: Bitmap,
        quality: Int,
    ): Boolean {
        // Uses the external images volume when storage is mounted, otherwise the internal one.
        val contentUri: Uri = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.INTERNAL_CONTENT_URI
        }
        val contentValues = getImageContentValues(context)
        // The row is inserted with IS_PENDING 1, so the image stays hidden from other apps until
        // the update below. A null insert result skips to returning false.
        val insertUri = context.contentResolver.insert(contentUri, contentValues)
        if (insertUri != null) {
            var os: OutputStream? = null
            try {
                os = context.contentResolver.openOutputStream(insertUri)
                // A null stream or a failed compression throws here. The catch then deletes the
                // pending row.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os!!)) throw IOException("compress failed")
                //与标记 0 有异曲同工之妙。这样就完成了文件的写入 改变is_pending的值的时候，记得清空一下contentValues对象
                contentValues.clear()
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                // Setting IS_PENDING to 0 publishes the finished image to the gallery.
                context.contentResolver.update(insertUri, contentValues, null, null)
                return true
            } catch (e: Exception) {
                // 失败打印异常信息并删除无效的Uri
                context.contentResolver.delete(insertUri, null, null)
                e.printStackTrace()
                return false
            } finally {
                try {
                    os?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // Reached only when the MediaStore insert returned null.
        return false
    }

    /**
     * 准备数据库数据
     *
     * @return ContentValues
     */
    fun getImageContentValues(context: Context): ContentValues {
        // RELATIVE_PATH and IS_PENDING are MediaStore columns from Android Q on, so these values
        // fit only the Q-and-later insert. DATE_TAKEN is in milliseconds, while DATE_MODIFIED and
        // DATE_ADDED are divided by 1000 into seconds. Each timestamp comes from a separate clock
        // read, so the values may differ slightly.
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "${System.currentTimeMillis()}.jpg") //文件名称
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg") //文件类型
        values.put(
            MediaStore.Images.Media.RELATIVE_PATH,
            "${Environment.DIRECTORY_DCIM}${File.separator}$DEFAULT_DIR"
        ) //相册路径，没有会自动创建。注意路径，不然只会出现在图片
        values.put(MediaStore.Images.Media.IS_PENDING, 1) //使用完成后需要更新该字段
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis()) //创建时间
        values.put(
            MediaStore.Images.Media.DATE_MODIFIED,
            System.currentTimeMillis() / 1000
        ) //修改时间，单位秒
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000) //添加时间，单位秒
        return values
    }

}
