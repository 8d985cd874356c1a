package dev.lanmerel.annotations

/**
 * Marks a Lanmerel composable that the host starts by its simple name; it is checked and lowered
 * like any [LanmerelComposable] and listed among the bundle's entry points.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class LanmerelEntryPoint
