/*
 * Singleton wrapper over FileDownloader. It reports whether a url and path pair has already
 * finished downloading, starts a task that reports to a listener, and pauses a task by its id.
 */
package com.valdevik.umajor

import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.model.FileDownloadStatus

object DownloadManager {

    fun getInstance() = this

    fun isDownloaded(url: String, path: String) =
        FileDownloader.getImpl().getStatus(url, path) == FileDownloadStatus.completed

    /**
     * start() returns the task id, which pause later takes.
     */
    fun download(url: String, path: String, listener: FileDownloadListener) =
        FileDownloader.getImpl().create(url).setPath(path).setListener(listener).start()

    fun pause(taskId: Int) = FileDownloader.getImpl().pause(taskId)
}
