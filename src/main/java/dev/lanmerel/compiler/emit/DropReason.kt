/*
 * Why the remapper drops a consumer param instead of mapping it.
 */
package dev.lanmerel.compiler.emit

/**
 * UNKNOWN_TO_CATALOG: no catalog name match; TYPE_MISMATCH: names match, types don't.
 */
public enum class DropReason { UNKNOWN_TO_CATALOG, TYPE_MISMATCH }
