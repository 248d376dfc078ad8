/*
 * Shows a remote office, text or PDF document inside this screen after saving it locally. initData
 * takes the url and an optional file name from a deep-link URI's query parameters or from intent
 * extras, rejects empty or unsupported urls, and resolves a target file under the app's external
 * "pdf" directory. A background check asks DownloadManager whether that file is already
 * downloaded: if so loadFile shows it, otherwise a download starts on the UI thread. Its callbacks
 * show a progress dialog, display the file when done, or finish on error. taskId keeps the
 * download id so onDestroy can pause it.
 */
package com.valdevik.umajor.main

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.example.zk.Umajor.R
import com.liulishuo.filedownloader.BaseDownloadTask
import com.ycbjie.webviewlib.FileReaderView
import com.valdevik.umajor.DownloadManager
import com.valdevik.umajor.FileDownloadAdapter
import com.valdevik.umajor.core.base.BaseActivity
import com.valdevik.umajor.core.extension.uiThread

import java.io.File

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.matchParent

class BrowserFileActivity : BaseActivity() {

    /**
     * rootView stays empty until loadFile adds the inflated reader layout.
     */
    override fun getContentView() = rootView

    /**
     * Stays 0 when no download is started, for example when the file already exists or initData
     * exits early.
     */
    private var taskId: Int = 0

    companion object Launcher {
        /**
         * Only title and url are passed here, so initData derives the file name from the url.
         */
        fun start(context: Context, title: String, url: String) {
            context.startActivity(
                Intent(context, BrowserFileActivity::class.java).apply {
                    putExtra("title", title)
                    putExtra("url", url)
                })
        }
    }

    private val rootView: FrameLayout by lazy {
        FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
        }
    }

    private val view by lazy { View.inflate(this, R.layout.pdf_tencent_tbs, null) }

    private val mDialog by lazy {
        ProgressDialog(this).apply {
            setMessage("加载中,请稍候...")
            setCanceledOnTouchOutside(false)
            setCancelable(true)
            // Cancelling finishes the activity, and onDestroy then pauses the running download.
            setOnCancelListener { finish() }
        }
    }

    override fun initData() {
        var url = ""
        var fileName = ""
        // A deep link carries url, fileName and title as query parameters; app launches use extras
        // instead.
        if (intent.data != null) {// 如果从浏览器过来
            url = intent.data?.getQueryParameter("url") ?: ""
            fileName = intent.data?.getQueryParameter("fileName") ?: ""
        } else {//如果从应用进入
            url = intent.getStringExtra("url") ?: ""
            fileName = intent.getStringExtra("fileName") ?: ""
        }

        if (url.isEmpty()) {
            ToastUtils.showShort("加载出错")
            finish()
            return
        }
        if (!isSupportedFormat(url)) {
            ToastUtils.showShort("暂不支持该格式")
            finish()
            return
        }

        view.findViewById<TextView>(R.id.tv_question).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        //将文件下载至 手机上
        if (fileName.isEmpty()) {
            fileName = url.split("/").last()
        }
        val baseDir = getExternalFilesDir("pdf")!!
        val file = File(baseDir.absolutePath + "/" + fileName)
        // The canonical path must lie strictly inside baseDir, so a name like "../x.pdf" is
        // refused. The trailing separator also refuses baseDir itself and sibling folders such as
        // "pdfx".
        if (!file.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
            ToastUtils.showShort("加载出错")
            finish()
            return
        }

        // 已经下载了 直接解析文件
        doAsync {
            // isDownloaded runs on the doAsync background thread, while the download is registered
            // on the UI thread.
            if (DownloadManager.getInstance().isDownloaded(url, file.absolutePath)) {
                loadFile(file.absolutePath)
            } else {
                uiThread {
                    taskId = DownloadManager.getInstance().download(url, file.absolutePath, object : FileDownloadAdapter() {

                        override fun onDownloadCompleted(task: BaseDownloadTask) {
                            // loadFile moves to the UI thread itself, so this callback may run on
                            // any thread.
                            loadFile(task.targetFilePath)
                            LogUtils.d("下载完成")
                        }

                        override fun error(task: BaseDownloadTask, e: Throwable) {
                            ToastUtils.showShort("文件加载错误")
                            finish()
                            LogUtils.d("error taskId:${task.id},e:${e.localizedMessage}")
                        }

                        override fun started(task: BaseDownloadTask) {
                            LogUtils.d("${task.id}开始下载")

                            // show can throw if the activity window is already gone; the exception
                            // is only printed.
                            try {
                                if (!mDialog.isShowing) {
                                    mDialog.show()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
                }
            }
        }
    }

    override fun initView() {

        if (intent.data != null) {
            val title = intent.data?.getQueryParameter("title") ?: "查看文档"
            setToolbar(title, true)
        } else {
            val title = intent.getStringExtra("title")
            setToolbar(title ?: "查看文档", true)
        }
    }

    override fun hasToolbar(): Boolean {
        return true
    }

    override fun onDestroy() {
        clearContent()
        // pause is called even when taskId is still 0.
        DownloadManager.getInstance().pause(taskId)
        if (mDialog.isShowing) mDialog.dismiss()
        super.onDestroy()
    }

    private fun loadFile(filePath: String) {
        val file = File(filePath)
        uiThread {
            val documentReader = view.findViewById<FileReaderView>(R.id.documentReaderView)
            // The reader layout is attached only once a file is ready. It is added on each call,
            // and initData calls loadFile once.
            rootView.addView(view)
            documentReader.show(file.absolutePath)

            if (mDialog.isShowing) {
                mDialog.dismiss()
            }
        }
    }

    /**
     * Checks only the url's suffix, case-sensitively and without a dot, so "FILE.PDF" is rejected.
     */
    private fun isSupportedFormat(url: String?): Boolean {
        if (url == null) return false
        return url.endsWith("xlsx")
                || url.endsWith("xls")
                || url.endsWith("doc")
                || url.endsWith("docx")
                || url.endsWith("ppt")
                || url.endsWith("pptx")
                || url.endsWith("txt")
                || url.endsWith("attach")
                || url.endsWith("pdf")
    }

    private fun clearContent() {
        //清除之前的view
        rootView.findViewById<FileReaderView>(R.id.documentReaderView)?.stop()
        rootView.removeAllViews()
    }

}
