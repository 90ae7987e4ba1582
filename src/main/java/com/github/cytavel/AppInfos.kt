/*
 * Mutable holder for one app's names, version, icon and two boolean flags.
 */
package com.github.cytavel

import android.graphics.drawable.Drawable

class AppInfos {
    var appname = ""
    var pname = ""
    var versionName = ""
    var versionCode = 0
    var icon: Drawable? = null
    var ViaVPN = false
    var SystemApp = false
}
