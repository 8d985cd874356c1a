package dev.lanmerel.compiler.registry

import kotlinx.serialization.Serializable

// Entry for one capability as declared in the capability registry.
@Serializable
data class CapabilityEntry(
    val id: Short,
    val name: String,           // e.g. "http_get_suspend"
    val fqName: String,         // e.g. "dev.lanmerel.core.capabilities.Lanmerel.http_get_suspend"
    val kind: CapabilityKind,
    val parameterTypes: List<String>,
    val returnType: String
)
