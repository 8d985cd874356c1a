package dev.lanmerel.compiler

/**
 * Thrown when a call site reaches code generation but its fully-qualified name
 * cannot be resolved. Such calls are expected to be rejected earlier by
 * CapabilityValidator, so reaching this indicates a compiler plugin bug.
 */
class UnresolvableCallException(fqName: String) : IllegalStateException(
    "Unresolvable call to '$fqName' — this should have been caught by CapabilityValidator. " +
    "This is a compiler plugin bug. Please report it."
)
