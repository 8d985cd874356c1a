package dev.lanmerel.compiler.emit

/**
 * The fully-qualified names of the StateFlow/MutableStateFlow API surface the Lanmerel
 * compiler allows.
 */
object StdlibBridgeFqNames {
    const val MUTABLE_STATE_FLOW = "kotlinx.coroutines.flow.MutableStateFlow"
    const val AS_STATE_FLOW      = "kotlinx.coroutines.flow.asStateFlow"
    const val UPDATE             = "kotlinx.coroutines.flow.update"

    /** The bridged stdlib functions. */
    val BRIDGE_FUNCTIONS = setOf(
        MUTABLE_STATE_FLOW,  // mutableStateFlow(initial)
        AS_STATE_FLOW,       // MutableStateFlow.asStateFlow()
        UPDATE,              // MutableStateFlow.update { }
    )

    /** True if [fqName] is a member of StateFlow or MutableStateFlow. */
    fun isStateFlowMember(fqName: String): Boolean =
        fqName.startsWith("kotlinx.coroutines.flow.StateFlow.") ||
        fqName.startsWith("kotlinx.coroutines.flow.MutableStateFlow.")

    /**
     * Accepts the exact bridge functions plus any member of StateFlow or MutableStateFlow;
     * anything else is rejected.
     */
    fun isAllowed(fqName: String): Boolean =
        fqName in BRIDGE_FUNCTIONS || isStateFlowMember(fqName)
}
