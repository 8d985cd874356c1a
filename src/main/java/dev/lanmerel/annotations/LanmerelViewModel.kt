package dev.lanmerel.annotations

/**
 * Marks a view model class whose members are checked and lowered into the bundle, with its
 * properties described in the bundle's type pool.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class LanmerelViewModel
