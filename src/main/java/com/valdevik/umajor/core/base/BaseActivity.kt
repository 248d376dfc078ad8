/*
 * Base class for activities. onCreate hides the title bar unless hasToolbar returns true, sets the
 * view from getContentView, and then calls initView and initData in that order. setToolbar sets
 * the action bar's title and back arrow, and pressing up finishes the activity.
 */
package com.valdevik.umajor.core.base

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.Window

abstract class BaseActivity : Activity() {

    abstract fun getContentView(): View

    abstract fun initView()

    abstract fun initData()

    open fun hasToolbar() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android throws if a window feature is requested after content is added, so this must
        // come before setContentView.
        if (!hasToolbar()) requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(getContentView())
        initView()
        initData()
    }

    fun setToolbar(title: String, showBack: Boolean) {
        this.title = title
        actionBar?.setDisplayHomeAsUpEnabled(showBack)
    }

    override fun onNavigateUp(): Boolean {
        finish()
        return true
    }
}
