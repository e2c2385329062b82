package com.zenvolix.host.features.network

/**
 * Lazily created, shared [WifiShareServer] instance.
 */
object WifiShareServerHolder {
    /**
     * Built on first access. The default lazy mode is synchronized, so every caller shares one
     * server.
     */
    val instance: WifiShareServer by lazy { WifiShareServer() }

    // The view models ask for getInstance(); its JVM name stays clear of the property's getter.
    @JvmName("obtainInstance")
    fun getInstance(): WifiShareServer = instance
}
