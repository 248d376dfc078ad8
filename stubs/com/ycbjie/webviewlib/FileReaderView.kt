// Stand-in for the document reader, an X5 engine view: it only shows the path of the file it holds.
package com.ycbjie.webviewlib

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class FileReaderView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    fun show(filePath: String) { text = filePath }

    fun stop() { text = "" }
}
