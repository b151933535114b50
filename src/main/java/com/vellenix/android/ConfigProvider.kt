package com.vellenix.android

import K1.aa_2

internal object ConfigProvider : () -> aa_2 {
    /**
     * Returns HttpConfig.client as it is at call time, not at construction.
     */
    override fun invoke(): aa_2 = HttpConfig.client
}
