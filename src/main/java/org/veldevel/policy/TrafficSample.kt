package org.veldevel.policy

/** One sample: bytes per second over the sampler's last tick. */
data class TrafficSample(val at: Long, val up: Long, val down: Long)
