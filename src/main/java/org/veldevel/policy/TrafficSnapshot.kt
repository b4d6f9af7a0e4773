/*
 * Traffic totals plus samples; latest falls back to a zeroed sample at at.
 */
package org.veldevel.policy

data class TrafficSnapshot(val since:Long, val at:Long, val up:Long, val down:Long, val samples:List<TrafficSample>, val exitIp:String?=null){val latest get()=samples.lastOrNull()?:TrafficSample(at,0,0)}
