package dev.lanmerel.compiler.emit

import dev.lanmerel.bytecode.KBCValue
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrConst
import org.jetbrains.kotlin.ir.util.fqNameWhenAvailable

/**
 * Resolves calls to fixed Compose token accessors into [KBCValue] constants.
 *
 * Three kinds of entries:
 *
 * 1. **Zero-arg accessor**: the getter always yields the same token
 *    constant. Examples: `Color.Red`, `FontWeight.Bold`, `TextAlign.Center`.
 *
 * 2. **Numeric receiver** (`dp` / `sp` accessors): the accessor is an
 *    extension on a number, so matching requires reading the literal
 *    receiver. See [resolve].
 *
 * 3. **Parameter-type dispatched**: the same getter yields different tokens
 *    depending on the expected parameter type (`Arrangement` tokens).
 */
internal object ComposeTokenRegistry {

    // ------------------------------------------------------------------
    // Internal descriptor
    // ------------------------------------------------------------------

    private sealed class Entry {
        /** Pure zero-arg token accessor. */
        class Constant(val value: KBCValue) : Entry()

        /**
         * Numeric-receiver extension. [encode] converts the call's numeric
         * receiver (an `IrConst` extension or dispatch receiver) to the
         * emitted [KBCValue].
         */
        class NumericReceiver(val encode: (Float) -> KBCValue?) : Entry()

        /**
         * The same FQ name is a *property accessor getter* whose token
         * depends on the expected parameter type. [pick] selects by the
         * given parameter type FQ name and falls back to [default]. Used for
         * `Arrangement.X` tokens that appear on both `Arrangement.Vertical`
         * and `Arrangement.Horizontal` properties.
         */
        class ParamTypeDispatched(
            private val byParamType: Map<String, KBCValue>,
            private val default: KBCValue,
        ) : Entry() {
            /**
             * A null parameter type, or one outside the map, selects [default]; for the
             * Arrangement entries built below that default is the vertical token.
             */
            fun pick(paramTypeFqName: String?): KBCValue =
                paramTypeFqName?.let { byParamType[it] } ?: default
        }
    }

    // Kotlin property-getter name decoration.
    private const val GETTER_PREFIX = "<get-"
    private const val GETTER_SUFFIX = ">"

    // Material Icons: styled icon accessors are top-level getters in
    // per-style packages (filled / rounded / outlined / sharp / two-tone,
    // plus their `automirrored` variants); style selectors are getters on
    // `Icons` and `Icons.AutoMirrored`.
    private const val ICONS_OBJECT_FQ = "androidx.compose.material.icons.Icons"
    /**
     * Each prefix ends with "." so that a package which merely begins with one of these names
     * cannot match.
     */
    private val ICON_STYLE_PACKAGE_PREFIXES = listOf(
        "androidx.compose.material.icons.automirrored.filled.",
        "androidx.compose.material.icons.automirrored.rounded.",
        "androidx.compose.material.icons.automirrored.outlined.",
        "androidx.compose.material.icons.automirrored.sharp.",
        "androidx.compose.material.icons.automirrored.twotone.",
        "androidx.compose.material.icons.filled.",
        "androidx.compose.material.icons.rounded.",
        "androidx.compose.material.icons.outlined.",
        "androidx.compose.material.icons.sharp.",
        "androidx.compose.material.icons.twotone.",
    )

    // ------------------------------------------------------------------
    // Table
    // ------------------------------------------------------------------

    private val entries: Map<String, Entry> = buildMap {
        // All tables write into one map keyed by FQ getter name, so a later put with the same key
        // replaces an earlier one; the order of these calls matters only if two tables ever
        // produce the same key.
        putColors()
        putUnitAccessors()
        putFontWeights()
        putFontStyles()
        putFontFamilyTokens()
        putTextAligns()
        putTextOverflows()
        putTextDecorations()
        putArrangements()
        putAlignments()
        putContentScales()
        putKeyboardTypes()
        putImeActions()
        putKeyboardCapitalizations()
        // Only `VisualTransformation.None` is registered, so any other transformation is not a
        // registry token.
        putVisualTransformations()
    }

    private const val ARRANGEMENT_FQ = "androidx.compose.foundation.layout.Arrangement"
    private const val ARRANGEMENT_VERTICAL_TYPE = "androidx.compose.foundation.layout.Arrangement.Vertical"
    private const val ARRANGEMENT_HORIZONTAL_TYPE = "androidx.compose.foundation.layout.Arrangement.Horizontal"
    private const val ARRANGEMENT_HORIZONTAL_OR_VERTICAL_TYPE =
        "androidx.compose.foundation.layout.Arrangement.HorizontalOrVertical"
    private const val ALIGNMENT_FQ = "androidx.compose.ui.Alignment"

    /**
     * Attempts to resolve the given [call] to a [KBCValue]. Returns `null`
     * if the callee is not a recognized registry token, or if a
     * numeric-receiver token has no constant numeric receiver.
     *
     * @param paramTypeFqName FQ name of the expected parameter type
     *   (e.g. `"androidx.compose.foundation.layout.Arrangement.Vertical"`).
     *   Used by parameter-type dispatched tokens; ignored otherwise.
     */
    fun resolve(call: IrCall, paramTypeFqName: String? = null): KBCValue? {
        // Callees without an available FQ name, such as local or anonymous functions, can never
        // match a table key, so they are rejected before the lookup.
        val calleeFq = call.symbol.owner.fqNameWhenAvailable?.asString() ?: return null
        return when (val entry = entries[calleeFq]) {
            is Entry.Constant -> entry.value
            is Entry.NumericReceiver -> {
                // A missing or non-literal receiver makes the whole call unresolvable rather than
                // falling back to some default unit value.
                val arg = floatReceiverConst(call) ?: return null
                entry.encode(arg)
            }
            is Entry.ParamTypeDispatched -> entry.pick(paramTypeFqName)
            // An unknown FQ name is not an error; the caller receives null and decides how to
            // treat the call.
            null -> null
        }
    }

    /**
     * Resolves by pre-extracted FQ name and optional numeric receiver.
     *
     * @param paramTypeFqName see [resolve].
     */
    fun resolveByFqName(
        fqName: String,
        numericReceiver: Float? = null,
        paramTypeFqName: String? = null,
    ): KBCValue? {
        // Mirrors [resolve] for callers that already hold the FQ name and receiver value; the two
        // must stay in step when a new Entry kind is added.
        return when (val entry = entries[fqName]) {
            is Entry.Constant -> entry.value
            is Entry.NumericReceiver ->
                numericReceiver?.let { entry.encode(it) }
            is Entry.ParamTypeDispatched -> entry.pick(paramTypeFqName)
            null -> null
        }
    }

    /**
     * Returns `true` if the given FQ name is a registry token, an `Icons`
     * style selector (e.g. `Icons.<get-Filled>`), or a styled Material Icon
     * accessor (see [iconCanonicalFqName]).
     */
    fun isAllowed(fqName: String): Boolean =
        fqName in entries || isIconStyleSelector(fqName) || iconCanonicalFqName(fqName) != null

    /** Read-only view of every registry FQ name. */
    val allowedFqNames: Set<String> get() = entries.keys

    /**
     * Getter FQ names of the `Icons` style selectors (`Icons.Filled`,
     * `Icons.AutoMirrored.Rounded`, …).
     */
    private val ICON_STYLE_SELECTORS = setOf(
        "$ICONS_OBJECT_FQ.<get-Default>",
        "$ICONS_OBJECT_FQ.<get-Filled>",
        "$ICONS_OBJECT_FQ.<get-Rounded>",
        "$ICONS_OBJECT_FQ.<get-Outlined>",
        "$ICONS_OBJECT_FQ.<get-Sharp>",
        "$ICONS_OBJECT_FQ.<get-TwoTone>",
        "$ICONS_OBJECT_FQ.<get-AutoMirrored>",
        "$ICONS_OBJECT_FQ.AutoMirrored.<get-Default>",
        "$ICONS_OBJECT_FQ.AutoMirrored.<get-Filled>",
        "$ICONS_OBJECT_FQ.AutoMirrored.<get-Rounded>",
        "$ICONS_OBJECT_FQ.AutoMirrored.<get-Outlined>",
        "$ICONS_OBJECT_FQ.AutoMirrored.<get-Sharp>",
        "$ICONS_OBJECT_FQ.AutoMirrored.<get-TwoTone>",
    )

    /**
     * Selectors such as `Icons.Filled` resolve to no value; they are only allowed so that a
     * chained icon access like `Icons.Filled.Home` is accepted.
     */
    fun isIconStyleSelector(fqName: String): Boolean = fqName in ICON_STYLE_SELECTORS

    /**
     * If [fqName] is a styled Material Icon getter (e.g.
     * `…icons.filled.<get-Home>`), returns it without the getter decoration
     * (`…icons.filled.Home`). Returns `null` for anything that isn't a
     * styled-icon property accessor.
     */
    fun iconCanonicalFqName(fqName: String): String? {
        // The automirrored prefixes are listed before the plain ones, but no plain prefix is also
        // a prefix of an automirrored one, so the first match is the only match and the order of
        // the list does not change the result.
        val prefix = ICON_STYLE_PACKAGE_PREFIXES.firstOrNull { fqName.startsWith(it) }
            ?: return null
        val tail = fqName.substring(prefix.length)
        if (!tail.startsWith(GETTER_PREFIX) || !tail.endsWith(GETTER_SUFFIX)) return null
        // Strips the "<get-" decoration and the single trailing ">", so "…icons.filled.<get-Home>"
        // becomes "Home"; the earlier endsWith check guarantees that last character is the suffix.
        val name = tail.substring(GETTER_PREFIX.length, tail.length - 1)
        // Rejects "<get->" with an empty name, and dotted tails such as a nested member under a
        // style package, so only direct top-level getters of a style package count as icons.
        if (name.isEmpty() || '.' in name) return null
        return prefix + name
    }

    // ------------------------------------------------------------------
    // Entry helpers
    // ------------------------------------------------------------------

    /** Property accessor on a companion object (e.g. `Color.Companion`). */
    private fun MutableMap<String, Entry>.putCompanion(
        ownerFq: String,
        propName: String,
        token: KBCValue,
    ) {
        // Builds keys such as "androidx.compose.ui.graphics.Color.Companion.<get-Red>", which must
        // match the getter's FQ name character for character for lookups to succeed.
        this["$ownerFq.Companion.$GETTER_PREFIX$propName$GETTER_SUFFIX"] = Entry.Constant(token)
    }

    /** Property accessor on an `object` (e.g. `Arrangement`). */
    private fun MutableMap<String, Entry>.putObject(
        ownerFq: String,
        propName: String,
        token: KBCValue,
    ) {
        // Same shape without ".Companion", for properties declared directly on an `object`, giving
        // for example "…layout.Arrangement.<get-Top>".
        this["$ownerFq.$GETTER_PREFIX$propName$GETTER_SUFFIX"] = Entry.Constant(token)
    }

    // ------------------------------------------------------------------
    // Color tokens — ARGB ints mirror `androidx.compose.ui.graphics.Color`
    // ------------------------------------------------------------------

    private fun MutableMap<String, Entry>.putColors() {
        // Values are packed as 0xAARRGGBB; `toInt()` reinterprets values with alpha 0xFF as
        // negative Ints, so for example Black is stored as -16777216.
        val colors = mapOf(
            "Black" to 0xFF000000.toInt(),
            "DarkGray" to 0xFF444444.toInt(),
            "Gray" to 0xFF888888.toInt(),
            "LightGray" to 0xFFCCCCCC.toInt(),
            "White" to 0xFFFFFFFF.toInt(),
            "Red" to 0xFFFF0000.toInt(),
            "Green" to 0xFF00FF00.toInt(),
            "Blue" to 0xFF0000FF.toInt(),
            "Yellow" to 0xFFFFFF00.toInt(),
            "Cyan" to 0xFF00FFFF.toInt(),
            "Magenta" to 0xFFFF00FF.toInt(),
            "Transparent" to 0x00000000,
        )
        for ((name, argb) in colors) {
            putCompanion(
                "androidx.compose.ui.graphics.Color",
                name,
                KBCValue.ColorARGB(argb),
            )
        }
    }

    // ------------------------------------------------------------------
    // Dp / Sp extension accessors on numeric receivers
    // ------------------------------------------------------------------

    private fun MutableMap<String, Entry>.putUnitAccessors() {
        // The receiver is a top-level extension, so the key is built from the package name alone,
        // producing "androidx.compose.ui.unit.<get-dp>".
        this["androidx.compose.ui.unit.${GETTER_PREFIX}dp$GETTER_SUFFIX"] =
            Entry.NumericReceiver(DpUnitAccessor)
        this["androidx.compose.ui.unit.${GETTER_PREFIX}sp$GETTER_SUFFIX"] =
            Entry.NumericReceiver(SpUnitAccessor)
    }

    // ------------------------------------------------------------------
    // FontWeight — numeric weight values
    // ------------------------------------------------------------------

    private fun MutableMap<String, Entry>.putFontWeights() {
        // These are the numeric weights themselves rather than ordinals, so Bold is carried as
        // 700.
        val weights = mapOf(
            "Thin" to 100,
            "ExtraLight" to 200,
            "Light" to 300,
            "Normal" to 400,
            "Medium" to 500,
            "SemiBold" to 600,
            "Bold" to 700,
            "ExtraBold" to 800,
            "Black" to 900,
        )
        for ((name, value) in weights) {
            putCompanion(
                "androidx.compose.ui.text.font.FontWeight",
                name,
                KBCValue.FontWeightInt(value),
            )
        }
    }

    // ------------------------------------------------------------------
    // Font tokens
    // ------------------------------------------------------------------

    private fun MutableMap<String, Entry>.putFontStyles() {
        putCompanion("androidx.compose.ui.text.font.FontStyle", "Normal",
            KBCValue.FontStyleId(0))
        putCompanion("androidx.compose.ui.text.font.FontStyle", "Italic",
            KBCValue.FontStyleId(1))
    }

    private fun MutableMap<String, Entry>.putFontFamilyTokens() {
        val families = mapOf(
            "Default" to 0,
            "SansSerif" to 1,
            "Serif" to 2,
            "Monospace" to 3,
            "Cursive" to 4,
        )
        for ((name, ord) in families) {
            putCompanion(
                "androidx.compose.ui.text.font.FontFamily",
                name,
                KBCValue.FontFamilyTokenId(ord.toByte()),
            )
        }
    }

    // ------------------------------------------------------------------
    // Text alignment / overflow / decoration
    // ------------------------------------------------------------------

    private fun MutableMap<String, Entry>.putTextAligns() {
        val aligns = mapOf(
            "Start" to 0,
            "End" to 1,
            "Center" to 2,
            "Justify" to 3,
            "Left" to 4,
            "Right" to 5,
        )
        for ((name, ord) in aligns) {
            putCompanion(
                "androidx.compose.ui.text.style.TextAlign",
                name,
                KBCValue.TextAlignId(ord.toByte()),
            )
        }
    }

    private fun MutableMap<String, Entry>.putTextOverflows() {
        val overflows = mapOf(
            "Clip" to 0,
            "Ellipsis" to 1,
            "Visible" to 2,
        )
        for ((name, ord) in overflows) {
            putCompanion(
                "androidx.compose.ui.text.style.TextOverflow",
                name,
                KBCValue.TextOverflowId(ord.toByte()),
            )
        }
    }

    private fun MutableMap<String, Entry>.putTextDecorations() {
        val decorations = mapOf(
            "None" to 0,
            "Underline" to 1,
            "LineThrough" to 2,
        )
        for ((name, ord) in decorations) {
            putCompanion(
                "androidx.compose.ui.text.style.TextDecoration",
                name,
                KBCValue.TextDecorationId(ord.toByte()),
            )
        }
    }

    // ------------------------------------------------------------------
    // Arrangement — objects Vertical / Horizontal
    // ------------------------------------------------------------------

    private fun MutableMap<String, Entry>.putArrangements() {
        // Vertical-typed. Wire order: 0=Top, 1=Center, 2=Bottom,
        // 3=SpaceEvenly, 4=SpaceBetween, 5=SpaceAround.
        putObject(ARRANGEMENT_FQ, "Top",
            KBCValue.VerticalArrangementId(0))
        // Vertical index 1 (Center) is registered through the ambiguous path below, not as a plain
        // constant.
        putObject(ARRANGEMENT_FQ, "Bottom",
            KBCValue.VerticalArrangementId(2))
        // Horizontal-typed. Wire order: 0=Start, 1=End, 2=Center,
        // 3=SpaceEvenly, 4=SpaceBetween, 5=SpaceAround.
        putObject(ARRANGEMENT_FQ, "Start",
            KBCValue.HorizontalArrangementId(0))
        // Horizontal index 2 (Center) is likewise registered through the ambiguous path below.
        putObject(ARRANGEMENT_FQ, "End",
            KBCValue.HorizontalArrangementId(1))
        // Overload-ambiguous: `Center`, `SpaceEvenly`, `SpaceBetween`,
        // `SpaceAround` appear on BOTH `Arrangement.Vertical` and
        // `Arrangement.Horizontal`. Dispatch by parameter type.
        putAmbiguousArrangement("Center", verticalByte = 1, horizontalByte = 2)
        putAmbiguousArrangement("SpaceEvenly", verticalByte = 3, horizontalByte = 3)
        putAmbiguousArrangement("SpaceBetween", verticalByte = 4, horizontalByte = 4)
        putAmbiguousArrangement("SpaceAround", verticalByte = 5, horizontalByte = 5)
    }

    private fun MutableMap<String, Entry>.putAmbiguousArrangement(
        name: String,
        verticalByte: Byte,
        horizontalByte: Byte,
    ) {
        val vTok = KBCValue.VerticalArrangementId(verticalByte)
        val hTok = KBCValue.HorizontalArrangementId(horizontalByte)
        val ownerFq = "$ARRANGEMENT_FQ.$GETTER_PREFIX$name$GETTER_SUFFIX"
        // Keyed by the getter on `Arrangement` itself, so one FQ name covers both axes and the
        // expected parameter type must be passed in to pick the right one.
        this[ownerFq] = Entry.ParamTypeDispatched(
            byParamType = mapOf(
                ARRANGEMENT_VERTICAL_TYPE to vTok,
                ARRANGEMENT_HORIZONTAL_TYPE to hTok,
                // `HorizontalOrVertical` maps to the vertical token.
                ARRANGEMENT_HORIZONTAL_OR_VERTICAL_TYPE to vTok,
            ),
            default = vTok,
        )
    }

    // ------------------------------------------------------------------
    // Alignment — companion objects
    // ------------------------------------------------------------------

    private fun MutableMap<String, Entry>.putAlignments() {
        // Content alignments (2D) — `Alignment.<Name>`. Wire order:
        //   0=TopStart, 1=TopCenter, 2=TopEnd,
        //   3=CenterStart, 4=Center, 5=CenterEnd,
        //   6=BottomStart, 7=BottomCenter, 8=BottomEnd
        val contentAligns = mapOf(
            "TopStart" to 0,
            "TopCenter" to 1,
            "TopEnd" to 2,
            "CenterStart" to 3,
            "Center" to 4,
            "CenterEnd" to 5,
            "BottomStart" to 6,
            "BottomCenter" to 7,
            "BottomEnd" to 8,
        )
        // Content alignments share the `Alignment.Companion` owner with the vertical and
        // horizontal ones below; the names do not overlap, so no key is overwritten.
        for ((name, ord) in contentAligns) {
            putCompanion(
                ALIGNMENT_FQ,
                name,
                KBCValue.ContentAlignmentId(ord.toByte()),
            )
        }

        // Vertical alignments — wire order: 0=Top, 1=CenterVertically,
        // 2=Bottom.
        putCompanion(ALIGNMENT_FQ, "Top",
            KBCValue.VerticalAlignmentId(0))
        // Vertical and horizontal alignments are separate KBCValue kinds, so the same index means
        // a different token depending on the kind.
        putCompanion(ALIGNMENT_FQ, "CenterVertically",
            KBCValue.VerticalAlignmentId(1))
        putCompanion(ALIGNMENT_FQ, "Bottom",
            KBCValue.VerticalAlignmentId(2))
        // Horizontal alignments — 0=Start, 1=CenterHorizontally, 2=End.
        putCompanion(ALIGNMENT_FQ, "Start",
            KBCValue.HorizontalAlignmentId(0))
        putCompanion(ALIGNMENT_FQ, "CenterHorizontally",
            KBCValue.HorizontalAlignmentId(1))
        putCompanion(ALIGNMENT_FQ, "End",
            KBCValue.HorizontalAlignmentId(2))
    }

    // ------------------------------------------------------------------
    // ContentScale
    // ------------------------------------------------------------------

    private fun MutableMap<String, Entry>.putContentScales() {
        // Wire order:
        //   0=Crop, 1=Fit, 2=FillBounds, 3=Inside, 4=None,
        //   5=FillHeight, 6=FillWidth
        val scales = mapOf(
            "Crop" to 0,
            "Fit" to 1,
            "FillBounds" to 2,
            "Inside" to 3,
            "None" to 4,
            "FillHeight" to 5,
            "FillWidth" to 6,
        )
        for ((name, ord) in scales) {
            putCompanion(
                "androidx.compose.ui.layout.ContentScale",
                name,
                KBCValue.ContentScaleId(ord.toByte()),
            )
        }
    }

    // ------------------------------------------------------------------
    // Keyboard input tokens
    // ------------------------------------------------------------------

    private fun MutableMap<String, Entry>.putKeyboardTypes() {
        val types = mapOf(
            "Text" to 0,
            "Number" to 1,
            "Phone" to 2,
            "Uri" to 3,
            "Email" to 4,
            "Password" to 5,
            "NumberPassword" to 6,
            "Decimal" to 7,
        )
        for ((name, ord) in types) {
            putCompanion(
                "androidx.compose.ui.text.input.KeyboardType",
                name,
                KBCValue.KeyboardTypeId(ord.toByte()),
            )
        }
    }

    private fun MutableMap<String, Entry>.putImeActions() {
        val imeActions = mapOf(
            "Default" to 0,
            "None" to 1,
            "Go" to 2,
            "Search" to 3,
            "Send" to 4,
            "Next" to 5,
            "Done" to 6,
            "Previous" to 7,
        )
        for ((name, ord) in imeActions) {
            putCompanion(
                "androidx.compose.ui.text.input.ImeAction",
                name,
                KBCValue.ImeActionId(ord.toByte()),
            )
        }
    }

    private fun MutableMap<String, Entry>.putKeyboardCapitalizations() {
        val caps = mapOf(
            "None" to 0,
            "Characters" to 1,
            "Words" to 2,
            "Sentences" to 3,
        )
        for ((name, ord) in caps) {
            putCompanion(
                "androidx.compose.ui.text.input.KeyboardCapitalization",
                name,
                KBCValue.CapitalizationId(ord.toByte()),
            )
        }
    }

    private fun MutableMap<String, Entry>.putVisualTransformations() {
        putCompanion(
            "androidx.compose.ui.text.input.VisualTransformation",
            "None",
            KBCValue.VisualTransformationId(0),
        )
    }

    // ------------------------------------------------------------------
    // Internal: numeric-constant extraction
    // ------------------------------------------------------------------

    private fun floatReceiverConst(call: IrCall): Float? {
        // The extension receiver is tried first because `dp` / `sp` are extension getters on a
        // number; the dispatch receiver is a fallback. When neither is present the token cannot be
        // encoded and resolution yields null.
        val receiver = call.extensionReceiver ?: call.dispatchReceiver ?: return null
        // Only a literal receiver is accepted: `16.dp` resolves, while `x.dp` with a variable or
        // any computed expression yields null, so it is never folded into a constant here.
        val const = receiver as? IrConst ?: return null
        // Every numeric literal kind is narrowed to Float before encoding. Long and Double values
        // lose precision past Float range, for example 16777217L becomes 16777216f; other constant
        // kinds such as String or Boolean give null.
        return when (val v = const.value) {
            is Int -> v.toFloat()
            is Float -> v
            is Double -> v.toFloat()
            is Long -> v.toFloat()
            else -> null
        }
    }
}
