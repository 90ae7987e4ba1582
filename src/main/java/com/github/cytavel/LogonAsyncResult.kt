/*
 * Mutable holder with a finished flag and three integer counters, all starting at false or zero.
 */
package com.github.cytavel

class LogonAsyncResult {
    var Finished: Boolean = false

    var False: Int = 0
    var Success: Int = 0
    var AsyncTask: Int = 0
}
