package dev.lanmerel.compiler.emit

/** A consumer stub body parameter to be aligned against `Ka.params`. */
public data class ConsumerParam(public val name: String, public val typeFqName: String?)
