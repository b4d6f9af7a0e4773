/*
 * Lists the three verdicts the policy evaluator can return for a flow.
 */
package org.veldevel.policy

/**
 * When the tunnel is unhealthy, the evaluator turns a resolved PROXY into BLOCK.
 */
enum class Route { PROXY, DIRECT, BLOCK }
