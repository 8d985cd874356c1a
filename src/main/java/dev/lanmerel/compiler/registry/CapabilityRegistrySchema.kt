/*
 * Serializable registry data: a version number, capability entries and the stdlib fully qualified
 * names that are allowed.
 */
package dev.lanmerel.compiler.registry

import kotlinx.serialization.Serializable

@Serializable
data class CapabilityRegistrySchema(
    val version: Int,
    val capabilities: List<CapabilityEntry>,
    val allowedStdlibFqNames: List<String>
)
