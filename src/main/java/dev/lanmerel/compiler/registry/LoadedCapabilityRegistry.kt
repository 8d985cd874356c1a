/*
 * Indexes a loaded schema for lookups: capabilities by fqName and by id, and the allowed stdlib
 * names as a set.
 */
package dev.lanmerel.compiler.registry

class LoadedCapabilityRegistry(schema: CapabilityRegistrySchema) {
    /**
     * If two entries share a key, associateBy keeps only the last one, here and in byId.
     */
    val byFqName = schema.capabilities.associateBy { it.fqName }
    val byId             = schema.capabilities.associateBy { it.id }
    val allowedFqNames = schema.allowedStdlibFqNames.toSet()

    fun hasCapability(fqName: String): Boolean    = byFqName.containsKey(fqName)
    fun getCapability(fqName: String): CapabilityEntry? = byFqName[fqName]
    fun isAllowedStdlib(fqName: String): Boolean  = fqName in allowedFqNames
}
