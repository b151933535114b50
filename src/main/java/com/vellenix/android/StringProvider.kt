/*
 * Supplies PlatformNames.INSTANCE.serverUrl, read fresh on every call.
 */
package com.vellenix.android

import com.vellenix.android.PlatformNames

internal object StringProvider : () -> String {
    override fun invoke(): String = PlatformNames.INSTANCE.serverUrl
}
