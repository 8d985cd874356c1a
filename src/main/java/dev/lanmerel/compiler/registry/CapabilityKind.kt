/*
 * Defines the four kinds a capability registry entry can declare.
 */
package dev.lanmerel.compiler.registry

import kotlinx.serialization.Serializable

/**
 * Registry JSON gives the kind by the constant's exact name.
 */
@Serializable
enum class CapabilityKind { SYNC, SUSPEND, FLOW, COMPOSABLE }
