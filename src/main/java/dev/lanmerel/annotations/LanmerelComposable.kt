package dev.lanmerel.annotations

/**
 * Marks a composable function as Lanmerel code: the compiler plug-in checks it against the
 * capability registry and lowers it into the module's bundle. Binary retention keeps the marker
 * in the IR the plug-in reads.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class LanmerelComposable
