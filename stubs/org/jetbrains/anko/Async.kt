// Stand-in for Anko, which no registry here serves: only the members this app calls.
package org.jetbrains.anko

import android.view.ViewGroup

const val matchParent = ViewGroup.LayoutParams.MATCH_PARENT

/**
 * Starts a new thread each call, unlike Anko's pooled executor, which returns a Future.
 */
fun doAsync(task: () -> Unit) = Thread(task).start()
