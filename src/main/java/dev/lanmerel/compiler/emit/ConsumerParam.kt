package dev.lanmerel.compiler.emit

/** A consumer stub body parameter to be aligned against `ComposableAdapter.params`. */
public data class ConsumerParam(public val name: String, public val typeFqName: String?)
