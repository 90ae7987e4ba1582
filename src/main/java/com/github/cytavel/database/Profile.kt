/*
 * Holds one Profile row. Text columns map to nullable Strings, and the NOT NULL integer columns
 * map to Int, Long or Boolean with zero or false defaults. Dao lists the row operations that
 * ProfileDao_Impl carries out.
 */
package com.github.cytavel.database

/**
 * A row of the `Profile` table in profile.db; ProfileDao_Impl binds and reads these columns.
 */
class Profile {
    var id: Long = 0
    var name: String? = null
    var host: String? = null
    var host2: String? = null
    var host3: String? = null
    var remotePort: Int = 0
    var password: String? = null
    var method: String? = null
    var route: String? = null
    var remoteDns: String? = null
    var proxyApps: Boolean = false
    var bypass: Boolean = false
    var udpdns: Boolean = false
    var ipv6: Boolean = false
    var metered: Boolean = false
    var individual: String? = null
    var tx: Long = 0
    var rx: Long = 0
    var userOrder: Long = 0
    var plugin: String? = null
    /**
     * Nullable, matching the only integer column without NOT NULL.
     */
    var udpFallback: Long? = null

    interface Dao {
        fun get(id: Long): Profile?
        fun list(): List<Profile>
        fun nextOrder(): Long?
        fun isNotEmpty(): Boolean
        fun create(value: Profile): Long
        fun update(value: Profile): Int
        fun delete(id: Long): Int
        fun deleteAll(): Int
    }
}
