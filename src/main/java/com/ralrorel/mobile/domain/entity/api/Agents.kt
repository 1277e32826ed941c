package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep
import kc.c_2

@Keep
class Agents(
    @c_2("autoupdate")
    var autoupdate: Int? = null
)
