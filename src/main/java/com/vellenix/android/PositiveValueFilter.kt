/*
 * Keeps pairs whose second value is above zero after truncation to Int, so 0.9 is rejected.
 */
package com.vellenix.android

internal object PositiveValueFilter : (Pair<*, *>) -> Boolean {
    override fun invoke(pair: Pair<*, *>): Boolean = (pair.second as Number).toInt() > 0
}
