/*
 * Cuts FileDownloadListener down to one hook. Completion is forwarded to onDownloadCompleted, and
 * the pending, progress, paused and warn callbacks are ignored. error is not overridden, so
 * subclasses must still implement it.
 */
package com.valdevik.umajor

import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener

abstract class FileDownloadAdapter : FileDownloadListener() {

    abstract fun onDownloadCompleted(task: BaseDownloadTask)

    override fun completed(task: BaseDownloadTask) = onDownloadCompleted(task)

    override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}

    override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}

    override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}

    override fun warn(task: BaseDownloadTask) {}
}
