package org.veldevel.policy

/** Route traffic to a CIDR range (e.g. 192.168.0.0/16 direct). */
data class IpRule(val cidr: Cidr, val route: Route)
