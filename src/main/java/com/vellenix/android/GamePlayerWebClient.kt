/*
 * A WebViewClient subclass that keeps every default behaviour and can only be created within this
 * module.
 */
package com.vellenix.android

import android.webkit.WebViewClient

class GamePlayerWebClient internal constructor() : WebViewClient()
