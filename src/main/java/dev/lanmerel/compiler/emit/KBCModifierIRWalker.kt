/*
 * Turns a Jetpack Compose Modifier chain, given as Kotlin compiler IR, into a list of
 * KBCModifierOp values, encodes that list with KBCModifierCodec, and stores it in the bundle's
 * modifier table. walk starts the recursion in collectOps. collectOps follows receivers back to
 * the Modifier object, so ops are added in source order, from the start of the chain to its end.
 * Each call is matched by its fully qualified name in emitOpForCall, which sends it to the
 * clickable handler, the PaddingValues handler or the KNOWN_OPS table. The argument helpers look
 * up arguments by parameter name. They see through blocks, casts and local val initializers, and
 * turn arguments into constants. Anything they cannot resolve gives null, and then that op is
 * dropped.
 */
package dev.lanmerel.compiler.emit

import dev.lanmerel.bytecode.KBCCodeBuffer
import dev.lanmerel.bytecode.KBCValue
import dev.lanmerel.bytecode.RegisterAllocator
import dev.lanmerel.compiler.bundle.KtxBundleBuilder
import dev.lanmerel.runtime.compose.KBCModifierCodec
import dev.lanmerel.runtime.compose.KBCModifierDescriptor
import dev.lanmerel.runtime.compose.KBCModifierOp
import dev.lanmerel.runtime.compose.KBCShape
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrVariable
import org.jetbrains.kotlin.ir.expressions.IrBlock
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrComposite
import org.jetbrains.kotlin.ir.expressions.IrConst
import org.jetbrains.kotlin.ir.expressions.IrConstructorCall
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrGetObjectValue
import org.jetbrains.kotlin.ir.expressions.IrGetValue
import org.jetbrains.kotlin.ir.expressions.IrTypeOperatorCall
import org.jetbrains.kotlin.ir.util.fqNameWhenAvailable
import org.jetbrains.kotlin.ir.util.kotlinFqName

/**
 * Walks a Modifier-chain IR expression and converts it to [KBCValue.ModifierRef],
 * or [KBCValue.Default] when no known modifier op is found.
 */
object KBCModifierIRWalker {

    /**
     * Returns a ModifierRef that holds the table index from internModifier. It returns Default
     * when the chain holds no recognized op, as for a bare `Modifier` or a chain of only unknown
     * calls, and in that case nothing is added to the bundle.
     */
    fun walk(
        expr: IrExpression,
        emitter: KBCEmitter,
        bundleBuilder: KtxBundleBuilder,
        buffer: KBCCodeBuffer,
        regs: RegisterAllocator,
    ): KBCValue {
        // The four collaborators are gathered once, so the recursion passes a single object. The
        // emitter, buffer and registers are used only by the clickable and PaddingValues handlers.
        val ctx = WalkContext(emitter = emitter, bundleBuilder = bundleBuilder, buffer = buffer, regs = regs)
        val ops = mutableListOf<KBCModifierOp>()
        collectOps(expr, ops, ctx)
        // Returning early here means an empty descriptor is never encoded or interned.
        if (ops.isEmpty()) return KBCValue.Default
        val bytes = KBCModifierCodec.encode(KBCModifierDescriptor(ops))
        val tableIdx = bundleBuilder.internModifier(bytes)
        return KBCValue.ModifierRef(tableIdx)
    }

    /**
     * A holder for the walk's collaborators. It has no state of its own and lives only for one
     * walk call.
     */
    private class WalkContext(
        val emitter: KBCEmitter,
        val bundleBuilder: KtxBundleBuilder,
        val buffer: KBCCodeBuffer,
        val regs: RegisterAllocator,
    )

    /**
     * The receiver is processed before the call's own op, so
     * `Modifier.padding(8.dp).fillMaxWidth()` gives [Padding, FillMaxWidth]. An unrecognized call
     * still has its receiver walked, so known ops earlier in the chain are kept and only the
     * unknown link is skipped.
     */
    private fun collectOps(expr: IrExpression, out: MutableList<KBCModifierOp>, ctx: WalkContext) {
        /**
         * The Modifier object or its companion marks the start of the chain and adds no op.
         */
        if (isModifierCompanion(expr)) return
        val unwrapped = unwrap(expr)
        /**
         * unwrap returns the same expression for anything that is not a block, composite or cast.
         * The identity check therefore stops endless recursion. A null result, such as a block
         * whose last statement is not an expression, falls through and ends at the IrCall check.
         */
        if (unwrapped !== null && unwrapped !== expr) {
            collectOps(unwrapped, out, ctx)
            return
        }
        /**
         * A local val that holds a modifier is followed into its initializer. A reference to
         * anything other than an IrVariable, such as a function parameter, ends the walk here.
         */
        if (expr is IrGetValue) {
            val variable = expr.symbol.owner as? IrVariable ?: return
            variable.initializer?.let { collectOps(it, out, ctx) }
            return
        }
        /**
         * The extension receiver is preferred. For member extensions like RowScope.weight, the
         * Modifier is the extension receiver and the dispatch receiver is the scope.
         */
        if (expr !is IrCall) return
        (expr.extensionReceiver ?: expr.dispatchReceiver)?.let { collectOps(it, out, ctx) }
        /**
         * When no fully qualified name is available, the receivers are already collected and only
         * this call's op is skipped.
         */
        val fq = expr.symbol.owner.fqNameWhenAvailable?.asString() ?: return
        emitOpForCall(expr, fq, out, ctx)
    }

    private fun emitOpForCall(
        call: IrCall,
        fq: String,
        out: MutableList<KBCModifierOp>,
        ctx: WalkContext,
    ) {
        // The paddingValues branch must come before the table lookup. KNOWN_OPS also maps this
        // padding name to paddingOp, which would find none of the edge parameters on that overload
        // and return null. Names that match no branch are ignored.
        when {
            fq == FQ_CLICKABLE -> clickableOp(call, ctx.emitter, ctx.buffer, ctx.regs)?.let { out.add(it) }
            fq == FQ_PADDING && hasParamNamed(call, "paddingValues") -> {
                paddingValuesRefOp(call, ctx.emitter)?.let { out.add(it) }
            }
            // A handler returns null when an argument it needs is not a resolvable constant, and
            // then nothing is added for this call.
            fq in KNOWN_OPS -> KNOWN_OPS[fq]!!.invoke(call, ctx.bundleBuilder)?.let { out.add(it) }
        }
    }

    /**
     * `Modifier.padding(paddingValues: PaddingValues)` — the argument must be a value
     * reference; its register is captured and emitted as [KBCModifierOp.PaddingValuesRef].
     */
    private fun paddingValuesRefOp(call: IrCall, emitter: KBCEmitter): KBCModifierOp? {
        val arg = argByName(call, "paddingValues") ?: return null
        val unwrapped = unwrap(arg) ?: arg
        val getValue = unwrapped as? IrGetValue ?: return null
        // This works only when the emitter already holds the PaddingValues value in a register. If
        // it does not, the op is dropped.
        val slot = emitter.valueRegisterFor(getValue.symbol) ?: return null
        return KBCModifierOp.PaddingValuesRef(slot)
    }

    /**
     * Keys are fully qualified function names, and each value builds one op from the call.
     * fillMax* uses 1f when the fraction is absent or not constant. width and height each build a
     * Size with only one side named. matchParentSize is sent as FillMaxSize(1f).
     */
    private val KNOWN_OPS: Map<String, (IrCall, KtxBundleBuilder) -> KBCModifierOp?> = mapOf(
        "androidx.compose.foundation.layout.fillMaxWidth" to
            { call: IrCall, _: KtxBundleBuilder -> KBCModifierOp.FillMaxWidth(constFloatArgByName(call, "fraction") ?: 1f) },
        "androidx.compose.foundation.layout.fillMaxHeight" to
            { call: IrCall, _: KtxBundleBuilder -> KBCModifierOp.FillMaxHeight(constFloatArgByName(call, "fraction") ?: 1f) },
        "androidx.compose.foundation.layout.fillMaxSize" to
            { call: IrCall, _: KtxBundleBuilder -> KBCModifierOp.FillMaxSize(constFloatArgByName(call, "fraction") ?: 1f) },
        "androidx.compose.foundation.layout.width" to
            { call: IrCall, _: KtxBundleBuilder -> dpArgByName(call, "width")?.let { w -> KBCModifierOp.Size(w.toInt()) } },
        "androidx.compose.foundation.layout.height" to
            { call: IrCall, _: KtxBundleBuilder -> dpArgByName(call, "height")?.let { h -> KBCModifierOp.Size(height = h.toInt()) } },
        "androidx.compose.foundation.layout.size" to { call: IrCall, _: KtxBundleBuilder -> sizeOp(call) },
        "androidx.compose.foundation.layout.padding" to { call: IrCall, _: KtxBundleBuilder -> paddingOp(call) },
        "androidx.compose.foundation.background" to
            { call: IrCall, _: KtxBundleBuilder -> colorArgByName(call, "color")?.let { KBCModifierOp.Background(toHexString(it)) } },
        "androidx.compose.ui.platform.testTag" to
            { call: IrCall, _: KtxBundleBuilder -> constStringArgByName(call, "tag")?.let { KBCModifierOp.TestTag(it) } },
        "androidx.compose.ui.draw.alpha" to
            { call: IrCall, _: KtxBundleBuilder -> constFloatArgByName(call, "alpha")?.let { KBCModifierOp.Alpha(it) } },
        "androidx.compose.ui.zIndex" to
            { call: IrCall, _: KtxBundleBuilder -> constFloatArgByName(call, "zIndex")?.let { KBCModifierOp.ZIndex(it) } },
        "androidx.compose.foundation.layout.wrapContentWidth" to
            { _: IrCall, _: KtxBundleBuilder -> KBCModifierOp.WrapContentWidth },
        "androidx.compose.foundation.layout.wrapContentHeight" to
            { _: IrCall, _: KtxBundleBuilder -> KBCModifierOp.WrapContentHeight },
        "androidx.compose.foundation.layout.wrapContentSize" to
            { _: IrCall, _: KtxBundleBuilder -> KBCModifierOp.WrapContentSize },
        "androidx.compose.foundation.layout.RowScope.weight" to
            { call: IrCall, _: KtxBundleBuilder -> constFloatArgByName(call, "weight")?.let { KBCModifierOp.Weight(it) } },
        "androidx.compose.foundation.layout.ColumnScope.weight" to
            { call: IrCall, _: KtxBundleBuilder -> constFloatArgByName(call, "weight")?.let { KBCModifierOp.Weight(it) } },
        "androidx.compose.ui.draw.clip" to
            { call: IrCall, _: KtxBundleBuilder -> KBCModifierOp.Clip(shapeArgByName(call, "shape") ?: KBCShape.None) },
        "androidx.compose.ui.draw.shadow" to { call: IrCall, _: KtxBundleBuilder ->
            val elev = dpArgByName(call, "elevation")?.toInt() ?: 0
            // A missing or unresolvable shape becomes None, so shadow(4.dp) gives Shadow(4, None).
            val shape = shapeArgByName(call, "shape") ?: KBCShape.None
            KBCModifierOp.Shadow(elev, shape)
        },
        "androidx.compose.ui.draw.clipToBounds" to
            { _: IrCall, _: KtxBundleBuilder -> KBCModifierOp.ClipToBounds },
        "androidx.compose.ui.draw.blur" to { call: IrCall, _: KtxBundleBuilder ->
            // The single-radius overload names its parameter `radius`.
            val rx = (dpArgByName(call, "radiusX") ?: dpArgByName(call, "radius"))?.toInt() ?: 0
            // radiusY falls back to the horizontal radius, so blur(4.dp) gives Blur(4, 4).
            val ry = dpArgByName(call, "radiusY")?.toInt() ?: rx
            KBCModifierOp.Blur(rx, ry)
        },
        "androidx.compose.foundation.border" to { call: IrCall, _: KtxBundleBuilder -> borderOp(call) },
        "androidx.compose.foundation.layout.offset" to { call: IrCall, _: KtxBundleBuilder ->
            val x = dpArgByName(call, "x")?.toInt() ?: 0
            val y = dpArgByName(call, "y")?.toInt() ?: 0
            // offset(0.dp, 0.dp), or an offset whose arguments cannot be resolved, adds no op.
            if (x == 0 && y == 0) null else KBCModifierOp.Offset(x, y)
        },
        "androidx.compose.foundation.layout.BoxScope.matchParentSize" to
            { _: IrCall, _: KtxBundleBuilder -> KBCModifierOp.FillMaxSize(1f) },
        "androidx.compose.foundation.verticalScroll" to
            { _: IrCall, _: KtxBundleBuilder -> KBCModifierOp.VerticalScroll },
        "androidx.compose.foundation.horizontalScroll" to
            { _: IrCall, _: KtxBundleBuilder -> KBCModifierOp.HorizontalScroll },
    )

    /**
     * Every name this walker can turn into an op, clickable included. Padding is already a key of
     * KNOWN_OPS.
     */
    val KNOWN_OP_FQ_NAMES: Set<String> by lazy { KNOWN_OPS.keys + FQ_CLICKABLE }

    private const val FQ_PADDING = "androidx.compose.foundation.layout.padding"
    private const val FQ_CLICKABLE = "androidx.compose.foundation.clickable"
    /**
     * These are matched against the getter names of the dp and sp extension properties, in the
     * form fqNameWhenAvailable gives for accessors.
     */
    private const val DP_GET_FQ = "androidx.compose.ui.unit.<get-dp>"
    private const val SP_GET_FQ = "androidx.compose.ui.unit.<get-sp>"
    private const val COLOR_FACTORY_FQ = "androidx.compose.ui.graphics.Color"

    /** `Modifier.size(N.dp)` → [KBCModifierOp.Size] both sides; `Modifier.size(W, H)` → asymmetric. */
    private fun sizeOp(call: IrCall): KBCModifierOp? {
        // Dp values are cut to Int by toInt, so 12.5.dp becomes 12.
        val uniform = dpArgByName(call, "size")?.toInt()
        if (uniform != null) return KBCModifierOp.Size(uniform, uniform)
        val w = dpArgByName(call, "width")?.toInt() ?: return null
        // When no height resolves, the width is used, so the size is square.
        val h = dpArgByName(call, "height")?.toInt() ?: w
        return KBCModifierOp.Size(w, h)
    }

    /** Accepts the `padding(all)` form, the `horizontal`/`vertical` form, or any combination of the four named edges. */
    internal fun paddingOp(call: IrCall): KBCModifierOp? {
        // The overload is chosen by the parameters the called function declares, not by which
        // arguments were written. The all overload is checked before horizontal/vertical, and the
        // four-edge form is the fallback.
        return when {
            hasParamNamed(call, "all") -> paddingAllOp(call)
            hasParamNamed(call, "horizontal") || hasParamNamed(call, "vertical") -> paddingHorizontalVerticalOp(call)
            else -> paddingFourArgOp(call)
        }
    }

    /** `Modifier.padding(all: Dp)` — uniform on all four sides. */
    private fun paddingAllOp(call: IrCall): KBCModifierOp? {
        // Unlike the other padding forms, a zero value here still gives an op.
        return dpArgByName(call, "all")?.let { KBCModifierOp.PaddingAll(it.toInt()) }
    }

    private fun paddingHorizontalVerticalOp(call: IrCall): KBCModifierOp? {
        val h = dpArgByName(call, "horizontal")?.toInt() ?: 0
        val v = dpArgByName(call, "vertical")?.toInt() ?: 0
        // When both are zero or unresolved, no op is emitted. padding(horizontal = 16.dp) gives
        // Padding(16, 0, 16, 0), in start, top, end, bottom order.
        if (h == 0 && v == 0) return null
        return KBCModifierOp.Padding(h, v, h, v)
    }

    private fun paddingFourArgOp(call: IrCall): KBCModifierOp? {
        // An edge left at its default has no value argument and counts as 0. So padding(top =
        // 8.dp) gives Padding(0, 8, 0, 0).
        val s = dpArgByName(call, "start")?.toInt() ?: 0
        val t = dpArgByName(call, "top")?.toInt() ?: 0
        val e = dpArgByName(call, "end")?.toInt() ?: 0
        val b = dpArgByName(call, "bottom")?.toInt() ?: 0
        // When every edge is zero, no op is emitted.
        if (allZero(s, t, e, b)) return null
        return KBCModifierOp.Padding(s, t, e, b)
    }

    private fun allZero(vararg xs: Int) = xs.all { it == 0 }

    private fun shapeArgByName(call: IrCall, name: String): KBCShape? =
        resolveShapeExpression(argByName(call, name))

    /**
     * Shapes come only from calls, or from local vals whose initializer is such a call. Any other
     * expression gives null, and callers then use None.
     */
    private fun resolveShapeExpression(arg: IrExpression?): KBCShape? {
        val expr = unwrap(arg) ?: return null
        return when (expr) {
            is IrCall -> resolveShapeFromCall(expr)
            is IrGetValue -> resolveShapeExpression(initializerOf(expr))
            else -> null
        }
    }

    /**
     * RectangleShape maps to None. CutCornerShape maps to Cut whatever its arguments are.
     */
    private fun resolveShapeFromCall(call: IrCall): KBCShape? = when (call.symbol.owner.fqNameWhenAvailable?.asString()) {
        "androidx.compose.foundation.shape.<get-CircleShape>" -> KBCShape.Circle
        "androidx.compose.ui.graphics.<get-RectangleShape>" -> KBCShape.None
        "androidx.compose.foundation.shape.CutCornerShape" -> KBCShape.Cut
        "androidx.compose.foundation.shape.RoundedCornerShape" -> resolveRoundedCornerShape(call)
        else -> null
    }

    private fun resolveRoundedCornerShape(call: IrCall): KBCShape? {
        // A uniform Dp size takes priority, then a constant percent, then per-corner values. So
        // RoundedCornerShape(50) gives RoundedCornerPercent(50).
        val uniform = dpArgByName(call, "size") ?: dpArgByName(call, "corner")
        if (uniform != null) return KBCShape.RoundedCorner(uniform.toInt())
        val percent = constIntArgByName(call, "percent")
        if (percent != null) return KBCShape.RoundedCornerPercent(percent)
        val hasPerCorner = hasParamNamed(call, "topStart") || hasParamNamed(call, "topEnd") ||
            hasParamNamed(call, "bottomEnd") || hasParamNamed(call, "bottomStart")
        // Per-corner parameters that are left unset count as 0. With topStart = 8.dp only, the
        // result is RoundedCornerEach(8, 0, 0, 0).
        if (hasPerCorner) {
            val ts = dpArgByName(call, "topStart")?.toInt() ?: 0
            val te = dpArgByName(call, "topEnd")?.toInt() ?: 0
            val be = dpArgByName(call, "bottomEnd")?.toInt() ?: 0
            val bs = dpArgByName(call, "bottomStart")?.toInt() ?: 0
            return KBCShape.RoundedCornerEach(ts, te, be, bs)
        }
        // When no form resolves, the shape is unknown to the callers, and they fall back to None.
        return null
    }

    /** Resolves an Int-typed const arg (e.g. `percent = 50`); returns null for non-literal expressions. */
    private fun constIntArgByName(call: IrCall, name: String): Int? {
        // A Long literal is narrowed with toInt. Any other constant type gives null.
        val const = unwrap(argByName(call, name)) as? IrConst ?: return null
        return when (val v = const.value) {
            is Int -> v
            is Long -> v.toInt()
            else -> null
        }
    }

    /**
     * Handles both the width/color/shape overload and the BorderStroke overload. A missing shape
     * becomes None.
     */
    private fun borderOp(call: IrCall): KBCModifierOp? {
        val shape = shapeArgByName(call, "shape") ?: KBCShape.None
        val explicitWidth = dpArgByName(call, "width")?.toInt()
        val explicitColor = colorArgByName(call, "color")
        // Both explicit values must resolve. If either is missing, the BorderStroke argument is
        // tried.
        if (explicitWidth != null && explicitColor != null) {
            return KBCModifierOp.Border(explicitWidth, toHexString(explicitColor), shape)
        }
        // The stroke may come from a BorderStroke factory call or from a direct constructor call,
        // and the two are read differently below.
        val borderArg = unwrap(argByName(call, "border")) ?: return null
        val (fq, width, color) = when (borderArg) {
            is IrCall -> Triple(
                borderArg.symbol.owner.fqNameWhenAvailable?.asString(),
                dpArgByName(borderArg, "width")?.toInt(),
                colorArgByName(borderArg, "color"),
            )
            is IrConstructorCall -> {
                // The FQ name of the class the constructor belongs to is compared against
                // BorderStroke below.
                val cls = borderArg.symbol.owner.parent as? IrClass
                Triple(
                    cls?.kotlinFqName?.asString(),
                    resolveDpFromConstructorArg(borderArg, "width"),
                    resolveColorFromConstructorArg(borderArg, "color"),
                )
            }
            else -> return null
        }
        // All three parts must resolve. An unknown stroke type or a non-constant width or color
        // drops the border.
        if (fq != "androidx.compose.foundation.BorderStroke" || width == null || color == null) return null
        return KBCModifierOp.Border(width, toHexString(color), shape)
    }

    /**
     * Constructor arguments are looked up by parameter name, the same way as for calls, because
     * paramIndex accepts only IrCall.
     */
    private fun resolveDpFromConstructorArg(call: IrConstructorCall, name: String): Int? {
        val idx = call.symbol.owner.valueParameters
            .indexOfFirst { it.name.asString() == name }
        if (idx < 0) return null
        val arg = call.getValueArgument(idx) ?: return null
        return resolveDpExpression(arg)?.toInt()
    }

    /** Same color-resolution rules as [colorArgByName] but for a [IrConstructorCall] argument. */
    private fun resolveColorFromConstructorArg(call: IrConstructorCall, name: String): Int? {
        val idx = call.symbol.owner.valueParameters
            .indexOfFirst { it.name.asString() == name }
        if (idx < 0) return null
        val arg = call.getValueArgument(idx) ?: return null
        return resolveColorExpression(arg)
    }

    /**
     * Value arguments are scanned in order. The first one KBCValueEncoder resolves to a function
     * index becomes the Clickable op. If none resolves, the clickable call is dropped.
     */
    private fun clickableOp(
        call: IrCall,
        emitter: KBCEmitter,
        buffer: KBCCodeBuffer,
        regs: RegisterAllocator,
    ): KBCModifierOp? {
        for (i in 0 until call.valueArgumentsCount) {
            val arg = call.getValueArgument(i) ?: continue
            val fnIdx = KBCValueEncoder.resolveLambdaFnIdx(arg, emitter, buffer, regs)
            if (fnIdx != null) return KBCModifierOp.Clickable(fnIdx)
        }
        return null
    }

    /**
     * Both names are accepted, so the chain ends whichever form the IR refers to.
     */
    private fun isModifierCompanion(expr: IrExpression): Boolean {
        if (expr !is IrGetObjectValue) return false
        val fq = expr.symbol.owner.fqNameWhenAvailable?.asString() ?: return false
        return fq == "androidx.compose.ui.Modifier" || fq == "androidx.compose.ui.Modifier.Companion"
    }

    // ── Argument lookup helpers ──────────────────────────────────────────────
    //
    // Arguments are looked up by parameter name, not by position.

    private fun paramIndex(call: IrCall, name: String): Int =
        call.symbol.owner.valueParameters
            .indexOfFirst { it.name.asString() == name }

    /**
     * This checks the declared parameter list only. It is true even when the argument is left at
     * its default.
     */
    private fun hasParamNamed(call: IrCall, name: String): Boolean = paramIndex(call, name) >= 0

    /**
     * Returns null both for an unknown name and for a parameter whose default was not supplied.
     */
    private fun argByName(call: IrCall, name: String): IrExpression? {
        val idx = paramIndex(call, name)
        return if (idx >= 0) call.getValueArgument(idx) else null
    }

    private fun dpArgByName(call: IrCall, name: String): Float? =
        resolveDpExpression(argByName(call, name))

    /**
     * Dp can come from a call (a registry token, `.value`, `.dp` or `.sp`), from a bare numeric
     * constant, or from a local val's initializer.
     */
    private fun resolveDpExpression(arg: IrExpression?): Float? {
        val expr = unwrap(arg) ?: return null
        return when (expr) {
            is IrCall -> resolveDpFromCall(expr)
            is IrConst -> dpFromConst(expr.value)
            is IrGetValue -> resolveDpExpression(initializerOf(expr))
            else -> null
        }
    }

    /**
     * ComposeTokenRegistry is consulted first, so named tokens it resolves to a Dp win over the
     * name checks below.
     */
    private fun resolveDpFromCall(call: IrCall): Float? {
        (ComposeTokenRegistry.resolve(call) as? KBCValue.Dp)?.let { return it.value }
        val fq = call.symbol.owner.fqNameWhenAvailable?.asString() ?: return null
        // Unwrap .value on Dp/Sp wrapper types (e.g. cornerRadius.value)
        if (fq.endsWith(".<get-value>")) return resolveDpExpression(call.dispatchReceiver)
        // Unwrap .dp / .sp property accessors (e.g. 12.dp, 12.sp)
        if (fq != DP_GET_FQ && fq != SP_GET_FQ) return null
        // The receiver of `12.dp` is the literal 12, which gives 12f. An `.sp` value is read the
        // same way, so 14.sp also gives 14f.
        return resolveFloatExpression(call.extensionReceiver ?: call.dispatchReceiver)
    }

    /** Unwraps IrBlock/IrComposite/IrTypeOperatorCall to the underlying value expression. */
    private fun unwrap(expr: IrExpression?): IrExpression? = when (expr) {
        // For blocks and composites, only the last statement is used as the value. If that
        // statement is not an expression, the result is null.
        null -> null
        is IrBlock -> unwrap(expr.statements.lastOrNull() as? IrExpression)
        is IrComposite -> unwrap(expr.statements.lastOrNull() as? IrExpression)
        is IrTypeOperatorCall -> unwrap(expr.argument)
        else -> expr
    }

    /** Returns the initializer expression for an IrGetValue that refers to a local val, or null. */
    private fun initializerOf(ref: IrGetValue): IrExpression? {
        // Only the declared initializer is read. Anything that is not an IrVariable, such as a
        // parameter, gives null.
        val variable = ref.symbol.owner as? IrVariable ?: return null
        return variable.initializer
    }

    /**
     * Every numeric literal type is widened or narrowed to Float. Any other constant gives null.
     */
    private fun dpFromConst(value: Any?): Float? = when (value) {
        is Float -> value
        is Double -> value.toFloat()
        is Int -> value.toFloat()
        is Long -> value.toFloat()
        else -> null
    }

    private fun colorArgByName(call: IrCall, name: String): Int? =
        resolveColorExpression(argByName(call, name))

    /**
     * Colors can come from a call, a constructor call, or a local val's initializer. Everything
     * else gives null.
     */
    private fun resolveColorExpression(arg: IrExpression?): Int? {
        val expr = unwrap(arg) ?: return null
        return when (expr) {
            is IrCall -> resolveColorFromCall(expr)
            is IrConstructorCall -> resolveColorFromConstructor(expr)
            is IrGetValue -> resolveColorExpression(initializerOf(expr))
            else -> null
        }
    }

    private fun resolveColorFromCall(call: IrCall): Int? {
        (ComposeTokenRegistry.resolve(call) as? KBCValue.ColorARGB)?.let { return it.argb }
        val fq = call.symbol.owner.fqNameWhenAvailable?.asString() ?: return null
        if (fq.endsWith(".<get-value>")) return resolveColorExpression(call.dispatchReceiver)
        // Beyond registry tokens and `.value`, only the Color factory is understood. A call with
        // more than one argument is read as separate channels.
        if (fq != COLOR_FACTORY_FQ) return null
        if (call.valueArgumentsCount > 1) return argbFromChannels(call)
        // Otherwise the single argument of the Color factory is read, and only when it is a
        // constant. For example, Color(0xFF00FF00) as a Long becomes the Int bit pattern 0xFF00FF00
        // through toInt.
        val const = unwrap(call.getValueArgument(0)) as? IrConst ?: return null
        return when (val v = const.value) {
            is Long -> v.toInt()
            is Int -> v
            else -> null
        }
    }

    /**
     * The packed ARGB of a `Color(red, green, blue, alpha = 0xFF)` factory call whose channels are
     * constant Ints, or null when one is not (the Float-channel overload included).
     */
    internal fun argbFromChannels(call: IrCall): Int? {
        // An absent argument is filled with 0xFF, which can only apply to alpha. Any channel that
        // is not an Int constant ends the whole function with null, because map is inlined and the
        // return is non-local.
        val (red, green, blue, alpha) = (0 until 4).map { i ->
            val arg = call.getValueArgument(i) ?: return@map 0xFF   // only alpha may be left out
            (unwrap(arg) as? IrConst)?.value as? Int ?: return null
        }
        // Infix calls share one precedence and group from the left, so each term is (channel and
        // 0xFF) shl n. Color(255, 0, 0) gives 0xFFFF0000.
        return (alpha and 0xFF shl 24) or (red and 0xFF shl 16) or (green and 0xFF shl 8) or (blue and 0xFF)
    }

    private fun resolveColorFromConstructor(call: IrConstructorCall): Int? {
        // Only the constructor's first argument is read, and only when it is an Int or Long
        // constant.
        val first = unwrap(call.getValueArgument(0))
        val const = first as? IrConst ?: return null
        return when (val v = const.value) {
            is Long -> v.toInt()
            is Int -> v
            else -> null
        }
    }

    private fun constFloatArgByName(call: IrCall, name: String): Float? =
        resolveFloatExpression(argByName(call, name))

    /**
     * Unlike Dp, no call is resolved here. Only literals, possibly through local vals, give a
     * Float.
     */
    private fun resolveFloatExpression(arg: IrExpression?): Float? {
        val expr = unwrap(arg) ?: return null
        return when (expr) {
            is IrConst -> dpFromConst(expr.value)
            is IrGetValue -> resolveFloatExpression(initializerOf(expr))
            else -> null
        }
    }

    private fun constStringArgByName(call: IrCall, name: String): String? =
        resolveStringExpression(argByName(call, name))

    /**
     * Only String constants, reached directly or through local val initializers, are returned.
     */
    private fun resolveStringExpression(arg: IrExpression?): String? {
        val expr = unwrap(arg) ?: return null
        return when (expr) {
            is IrConst -> expr.value as? String
            is IrGetValue -> resolveStringExpression(initializerOf(expr))
            else -> null
        }
    }

    private fun toHexString(argb: Int): String {
        // ushr keeps the alpha byte from being sign-extended. So 0xFF00FF00 gives a = 0xFF and the
        // string "#FF00FF00", in #AARRGGBB order.
        val a = (argb ushr 24) and 0xFF
        val r = (argb ushr 16) and 0xFF
        val g = (argb ushr 8) and 0xFF
        val b = argb and 0xFF
        return "#" + hex2(a) + hex2(r) + hex2(g) + hex2(b)
    }

    /**
     * Single digits are padded and letters are upper-cased, so 10 gives "0A".
     */
    private fun hex2(v: Int): String =
        v.and(0xFF).toString(16).padStart(2, '0').uppercase()
}
