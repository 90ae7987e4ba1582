package com.github.cytavel.aidl

/**
 * Traffic counters of a profile; the tunnel engine that would count them is absent, so none are sent.
 */
class TrafficStats
