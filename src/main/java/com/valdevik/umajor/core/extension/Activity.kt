/*
 * Extension that runs a block on the activity's UI thread.
 */
package com.valdevik.umajor.core.extension

import android.app.Activity

fun Activity.uiThread(block: () -> Unit) = runOnUiThread(block)
