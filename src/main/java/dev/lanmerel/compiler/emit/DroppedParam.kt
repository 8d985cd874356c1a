package dev.lanmerel.compiler.emit

/** Record of a user param that had to be dropped from the emitted PARAM refs. */
public data class DroppedParam(
    public val name: String,
    public val reason: DropReason,
    public val consumerTypeFqName: String?,
    public val catalogTypeFqName: String?,
)
