package dev.lanmerel.annotations

/**
 * Marks a function whose calls are served by the host's capability [id]; [name] is the
 * capability's registry name. The stub's own body never runs in a bundle.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class LanmerelCapabilityStub(val id: Int, val name: String)
