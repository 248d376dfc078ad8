/*
 * Initializes the FileDownloader library with the application context once, at process start.
 */
package com.valdevik.umajor

import android.app.Application
import com.liulishuo.filedownloader.FileDownloader

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        FileDownloader.setup(this)
    }
}
