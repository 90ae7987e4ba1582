/*
 * Fixed string keys prefixed with the package name, including a profile-id extra key.
 */
package com.github.cytavel.utils

object Action {
    const val SERVICE = "com.github.cytavel.SERVICE"
    const val RELOAD = "com.github.cytavel.RELOAD"
    const val CLOSE = "com.github.cytavel.CLOSE"
    const val EXTRA_PROFILE_ID = "com.github.cytavel.EXTRA_PROFILE_ID"
}
