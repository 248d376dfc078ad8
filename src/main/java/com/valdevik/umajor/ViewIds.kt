package com.valdevik.umajor

import com.example.zk.Umajor.R

object ViewIds {
    val tv_question = R.id.tv_question
}
