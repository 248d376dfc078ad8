/*
 * Robolectric tests that drive BrowserFileActivity against a local HTTP server. The server sends
 * each request's path back as the file body, answers 404 for /missing.pdf and stalls on /slow.pdf.
 * started builds the launch intent. open binds FileDownloader's service to an in-process binder
 * and pumps the main looper until a condition holds. Start is a manual run configured by system
 * properties. The other class checks downloading, reuse of finished files, cancelling and error
 * toasts.
 */
package com.valdevik.umajor.main

import android.app.Activity
import android.content.*
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.example.zk.Umajor.R
import com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService
import com.sun.net.httpserver.HttpServer
import com.ycbjie.webviewlib.FileReaderView
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

private val binder by lazy { Robolectric.buildService(SeparateProcessService::class.java).create().get().onBind(Intent()) }

/**
 * Launches nothing: it captures the intent that BrowserFileActivity.start sends from a throwaway
 * activity.
 */
fun started(title: String, url: String): Intent = Robolectric.buildActivity(Activity::class.java).setup().get().let {
    BrowserFileActivity.start(it, title, url)
    shadowOf(it).nextStartedActivity
}

fun open(intent: Intent, until: (Activity) -> Boolean = { shown(it) != null || it.isFinishing }) =
    RuntimeEnvironment.getApplication().let { app ->
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SeparateProcessService::class.java), binder)
        val controller = Robolectric.buildActivity(BrowserFileActivity::class.java, intent).setup()
        // Downloads finish on other threads, so each pass advances the looper by 100 ms of virtual
        // time and sleeps 20 ms of real time. The loop ends when until holds or ten seconds pass,
        // and the controller is returned even on timeout.
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        } while (!until(controller.get()) && System.currentTimeMillis() < end)
        controller
    }

/**
 * With the stub reader, the text is the path of the shown file. It is null when the layout has no
 * reader view.
 */
fun shown(activity: Activity) = activity.findViewById<FileReaderView>(R.id.documentReaderView)?.text

/**
 * Null when no toast has been shown.
 */
fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text

@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        // A link property overrides title and url, so one run tests either way of opening the
        // activity.
        val link = System.getProperty("link")
        val activity = open(if (link != null) Intent(Intent.ACTION_VIEW, Uri.parse(link))
            else started(System.getProperty("title", "查看文档"), System.getProperty("url", ""))).get()
        println("title: ${activity.actionBar?.title}\nreader: ${shown(activity)}\ntoast: ${toast()}\nclosed: ${activity.isFinishing}")
    }
}

@RunWith(RobolectricTestRunner::class)
class BrowserFileActivityTest {

    private var requests = 0
    /**
     * Port 0 lets the OS pick a free port, which base reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            // Every hit is counted, so later steps can prove that no request was made.
            requests++
            val path = it.requestURI.path
            // A length of 0 makes HttpServer send a chunked body of unknown length.
            it.sendResponseHeaders(if (path == "/missing.pdf") 404 else 200, 0)
            if (path == "/slow.pdf") Thread.sleep(1000)
            it.responseBody.write(path.toByteArray())
            it.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    private fun link(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("umajor://document?url=$base/$query"))

    @Test
    fun downloadsAndShowsDocuments() {
        val app = open(started("报告", "$base/docs/report.pdf")).get()
        val pdf = app.getExternalFilesDir("pdf")
        val report = File(pdf, "report.pdf")
        assertEquals("报告", app.actionBar?.title)
        // The body is the request path, so the content proves which URL was fetched and that the
        // last path segment became the file name.
        assertEquals("/docs/report.pdf", report.readText())
        assertEquals(report.path, shown(app))
        app.findViewById<View>(R.id.tv_question).performClick()
        assertEquals(Uri.parse("$base/docs/report.pdf"), shadowOf(app).nextStartedActivity.data)
        shadowOf(app).clickMenuItem(android.R.id.home)
        assertTrue(app.isFinishing)

        val browser = open(link("a/b.pdf&fileName=saved.pdf")).get()
        val saved = File(pdf, "saved.pdf").path
        assertEquals("查看文档", browser.actionBar?.title)
        assertEquals(saved, shown(browser))
        // Opening the same url and fileName again must reuse the finished file without a new
        // request, while still taking the new title.
        val before = requests
        val again = open(link("a/b.pdf&fileName=saved.pdf&title=再看")).get()
        assertEquals("再看", again.actionBar?.title)
        assertEquals(saved, shown(again))
        assertEquals(before, requests)

        // Waits only until the progress dialog is showing, so the cancel lands mid-download.
        val slow = open(started("", "$base/slow.pdf")) { ShadowDialog.getLatestDialog().isShowing }
        ShadowDialog.getLatestDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(slow.get().isFinishing)
        slow.destroy()
        // Sleeps well past the server's one-second stall, so a download that carried on after the
        // cancel would have had time to write the file.
        Thread.sleep(4000)
        assertFalse(File(pdf, "slow.pdf").exists())

        assertTrue(open(started("", "$base/missing.pdf")).destroy().get().isFinishing)
        assertEquals("文件加载错误", toast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun badRequestsCloseWithToast() {
        // An empty url, an upper-case .PDF extension and a fileName leading out of the folder must
        // each close the activity with its own toast.
        for ((intent, text) in listOf(started("", "") to "加载出错", started("", "$base/a.PDF") to "暂不支持该格式",
                link("a.pdf&fileName=../a.pdf") to "加载出错")) {
            assertTrue(open(intent).get().isFinishing)
            assertEquals(text, toast())
        }
    }
}
