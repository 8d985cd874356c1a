/*
 * Declares an IllegalStateException subclass that carries only a message string.
 */
package dev.lanmerel.compiler.emit

class KBCEmissionException(message: String) : IllegalStateException(message)
