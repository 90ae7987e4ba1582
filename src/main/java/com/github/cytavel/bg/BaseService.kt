package com.github.cytavel.bg

object BaseService {
    /**
     * The ordinal crosses the binder as IShadowsocksService.state: keep the order.
     */
    enum class State(val canStop: Boolean = false) {
        Idle,
        Connecting(true),
        Connected(true),
        Stopping,
        Stopped,
    }
}
