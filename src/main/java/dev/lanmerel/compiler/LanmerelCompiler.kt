/*
 * Defines the compiler module's version string as a top-level constant.
 */
package dev.lanmerel.compiler

const val MODULE_VERSION = "0.1.0-alpha01"
