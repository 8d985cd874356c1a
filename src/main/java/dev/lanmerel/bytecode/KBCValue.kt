package dev.lanmerel.bytecode

/**
 * An argument value as an adapter, constructor or instruction receives it: a constant folded at
 * compile time, a register, or a reference to a function or modifier chain. [tag] is its code in
 * the `.ktx` file.
 */
sealed class KBCValue(val tag: Int) {
    /** No argument given: the callee's own default applies. */
    data object Default : KBCValue(0)
    /**
     * Null is an explicit null, unlike Default, which lets the callee's own default apply.
     */
    data object Null : KBCValue(1)
    data class IntVal(val value: Int) : KBCValue(2)
    data class FloatVal(val value: Float) : KBCValue(3)
    data class Bool(val value: Boolean) : KBCValue(4)
    data class StringLiteral(val stringIndex: Int) : KBCValue(5)
    /**
     * The argument is whatever the register holds at run time.
     */
    data class Register(val register: Int) : KBCValue(6)
    /**
     * FunctionRef is a function reference without captures. ClosureRef is used when values are
     * captured.
     */
    data class FunctionRef(val functionIndex: Int) : KBCValue(7)

    /** A lambda with captured values: they are copied from [captureRegisters] when it is made. */
    class ClosureRef(val functionIndex: Int, val captureRegisters: IntArray) : KBCValue(8) {
        /**
         * IntArray equality is by identity, so equals and hashCode compare array contents. Equal
         * captures then make equal values.
         */
        override fun equals(other: Any?): Boolean = other is ClosureRef &&
            functionIndex == other.functionIndex && captureRegisters.contentEquals(other.captureRegisters)
        override fun hashCode(): Int = 31 * functionIndex + captureRegisters.contentHashCode()
        override fun toString(): String = "ClosureRef($functionIndex, ${captureRegisters.contentToString()})"
    }

    /**
     * The index points into the bundle's modifierTable.
     */
    data class ModifierRef(val tableIndex: Int) : KBCValue(9)
    data class Dp(val value: Float) : KBCValue(10)
    data class Sp(val value: Float) : KBCValue(11)
    /**
     * The colour is packed as 0xAARRGGBB in one Int. For example, opaque blue is 0xFF0000FF.
     */
    data class ColorARGB(val argb: Int) : KBCValue(12)
    /**
     * This is the numeric weight; for example, FontWeight.Bold is 700.
     */
    data class FontWeightInt(val weight: Int) : KBCValue(13)

    /** `Arrangement.spacedBy`; [alignmentId] is -1 without an alignment. */
    data class ArrangementSpacedBy(val spacingDp: Float, val alignmentId: Byte) : KBCValue(14)

    /** A Compose token coded as one byte, its meaning given by the token kind. */
    sealed class ByteToken(tag: Int) : KBCValue(tag) {
        /**
         * The id is written as one byte after the tag, and its meaning depends on the subclass.
         */
        abstract val id: Byte
    }
    /**
     * Tags 15 through 29 continue on from 14. Each tag must stay distinct, because the file keeps
     * only the tag to tell token kinds apart.
     */
    data class FontStyleId(override val id: Byte) : ByteToken(15)
    data class FontFamilyTokenId(override val id: Byte) : ByteToken(16)
    data class TextAlignId(override val id: Byte) : ByteToken(17)
    data class TextOverflowId(override val id: Byte) : ByteToken(18)
    data class TextDecorationId(override val id: Byte) : ByteToken(19)
    data class VerticalArrangementId(override val id: Byte) : ByteToken(20)
    data class HorizontalArrangementId(override val id: Byte) : ByteToken(21)
    data class ContentAlignmentId(override val id: Byte) : ByteToken(22)
    data class VerticalAlignmentId(override val id: Byte) : ByteToken(23)
    data class HorizontalAlignmentId(override val id: Byte) : ByteToken(24)
    data class ContentScaleId(override val id: Byte) : ByteToken(25)
    data class KeyboardTypeId(override val id: Byte) : ByteToken(26)
    data class ImeActionId(override val id: Byte) : ByteToken(27)
    data class CapitalizationId(override val id: Byte) : ByteToken(28)
    data class VisualTransformationId(override val id: Byte) : ByteToken(29)
}
