/*
 * Turns one Kotlin IR argument expression into a KBCValue for the bytecode emitter. It tries
 * static encodings first and only emits code into a register as the last resort. encode checks, in
 * order: Modifier parameters, which go to KBCModifierIRWalker; constants; a chain of resolvers for
 * tokens, icons, fonts, painters, resource names and Arrangement.spacedBy; Color calls; and
 * finally lambdas, which the emitter compiles as separate functions and which come back as
 * function or closure references. Each resolver returns null to hand the argument to the next one.
 * Strings are interned through the bundle builder, and the emitter, buffer and register allocator
 * are passed down to every path that emits code. unwrapStatic peels blocks, casts and local
 * initializers so most resolvers can see through those wrappers.
 */
package dev.lanmerel.compiler.emit

import dev.lanmerel.bytecode.KBCCodeBuffer
import dev.lanmerel.bytecode.KBCValue
import dev.lanmerel.bytecode.RegisterAllocator
import dev.lanmerel.compiler.bundle.KtxBundleBuilder
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrProperty
import org.jetbrains.kotlin.ir.declarations.IrVariable
import org.jetbrains.kotlin.ir.expressions.IrBlock
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrComposite
import org.jetbrains.kotlin.ir.expressions.IrConst
import org.jetbrains.kotlin.ir.expressions.IrConstructorCall
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrFunctionExpression
import org.jetbrains.kotlin.ir.expressions.IrGetField
import org.jetbrains.kotlin.ir.expressions.IrGetValue
import org.jetbrains.kotlin.ir.expressions.IrTypeOperatorCall
import org.jetbrains.kotlin.ir.expressions.IrVararg
import org.jetbrains.kotlin.ir.types.classFqName
import org.jetbrains.kotlin.ir.util.kotlinFqName
import org.jetbrains.kotlin.ir.util.fqNameWhenAvailable

object KBCValueEncoder {

    /**
     * The first match wins. Example for `16.dp`: it is not a Modifier and not an IrConst, because
     * it is a getter call. If ComposeTokenRegistry does not claim it, resolveStaticTokenFromCall
     * matches `<get-dp>` and returns Dp(16f).
     */
    fun encode(
        arg: IrExpression?,
        paramTypeFqName: String?,
        emitter: KBCEmitter,
        bundleBuilder: KtxBundleBuilder,
        buffer: KBCCodeBuffer,
        regs: RegisterAllocator
    ): KBCValue {
        // A null argument becomes KBCValue.Default before any other check runs.
        if (arg == null) return KBCValue.Default

        // Modifier chains → walk KBCModifierIRWalker
        if (paramTypeFqName == "androidx.compose.ui.Modifier") {
            // This check runs before the constant check, so every argument of a Modifier-typed
            // parameter goes to the walker, constant or not.
            return KBCModifierIRWalker.walk(arg, emitter, bundleBuilder, buffer, regs)
        }

        // Compile-time constants
        if (arg is IrConst) {
            // Long is narrowed with toInt, which keeps the low 32 bits: 0xFF000000L becomes
            // -16777216. Double loses precision as Float. Char, Byte, Short and other constant
            // kinds fall through to register evaluation.
            return when (val v = arg.value) {
                is String  -> KBCValue.StringLiteral(bundleBuilder.intern(v))
                is Int     -> KBCValue.IntVal(v)
                is Float   -> KBCValue.FloatVal(v)
                is Double  -> KBCValue.FloatVal(v.toFloat())
                is Boolean -> KBCValue.Bool(v)
                is Long    -> KBCValue.IntVal(v.toInt())
                // A literal `null` argument encodes as KBCValue.Null, not Default.
                null       -> KBCValue.Null
                else       -> evalToRegister(arg, emitter, buffer, regs)
            }
        }

        // The resolvers also see constants hidden behind locals. For `val x = 5; f(x)`,
        // unwrapStatic reaches IrConst 5 and the result is IntVal(5). A String local yields null
        // here and, unless a later resolver claims it, ends in evalToRegister.
        resolveStaticToken(arg, paramTypeFqName)?.let { return it }
        resolveIconStringLiteral(arg, bundleBuilder)?.let { return it }
        resolveFontFamilyResourceLiteral(arg, bundleBuilder)?.let { return it }
        resolvePainterResourceLiteral(arg, bundleBuilder)?.let { return it }
        resolveResourceNameStringLiteral(arg, bundleBuilder)?.let { return it }
        resolveArrangementSpacedBy(arg)?.let { return it }

        // Color constructor: Color(0xAARRGGBB)
        val colorArg = unwrapStatic(arg)
        // The unwrapped expression is used, so a Color held in a local val is still recognised.
        // Only a literal first argument yields ColorARGB; anything else falls through to the later
        // checks.
        if (colorArg is IrConstructorCall) {
            val ctorClass = colorArg.symbol.owner.parent.kotlinFqName.asString()
            if (ctorClass == "androidx.compose.ui.graphics.Color") {
                val argb = colorArgFromConstructor(colorArg)
                if (argb != null) return KBCValue.ColorARGB(argb)
            }
        }

        // Color factory function: Color(0xAARRGGBB)
        if (colorArg is IrCall) {
            // This compares the called function's own FQ name, so it matches a top-level function
            // named Color in that package.
            val calleeFq = colorArg.symbol.owner.fqNameWhenAvailable?.asString()
            if (calleeFq == "androidx.compose.ui.graphics.Color") {
                val argb = colorArgFromCall(colorArg)
                if (argb != null) return KBCValue.ColorARGB(argb)
            }
        }

        // This check uses the raw arg, not the unwrapped one. The capture list is discarded and a
        // plain FunctionRef is returned.
        if (arg is IrCall) {
            val singletonLambda = extractComposableSingletonLambda(arg)
            if (singletonLambda != null) {
                val (fnIdx, _) = emitter.emitLambdaAsFunctionWithCaptures(singletonLambda, buffer, regs)
                return KBCValue.FunctionRef(fnIdx)
            }
        }

        // This only applies when the argument's static type is a Kotlin function type; a user
        // lambda is then searched for inside it.
        val memoized = extractMemoizedLambda(arg)
        if (memoized != null) {
            return emitLambdaValue(memoized, emitter, buffer, regs)
        }

        // Un-memoized lambda reference
        if (arg is IrFunctionExpression) {
            return emitLambdaValue(arg, emitter, buffer, regs)
        }

        // Catch-all: evaluate to register
        return evalToRegister(arg, emitter, buffer, regs)
    }

    /**
     * Dispatches on the unwrapped expression. It is also reached recursively from spacedBy,
     * alignment and `<get-value>` handling.
     */
    private fun resolveStaticToken(
        arg: IrExpression?,
        paramTypeFqName: String?
    ): KBCValue? {
        val resolved = unwrapStatic(arg) ?: return null
        return when (resolved) {
            is IrCall  -> resolveStaticTokenFromCall(resolved, paramTypeFqName)
            is IrConst -> resolveStaticTokenFromConst(resolved)
            else       -> null
        }
    }

    /** Strip through blocks/vars/composites/casts to find the underlying expression. */
    private fun unwrapStatic(expr: IrExpression?): IrExpression? {
        // Peels at most 8 layers. A block whose last statement is not an expression yields null.
        // Example: `run { val a = 4; a }` goes block → IrGetValue → IrConst 4 in two steps.
        var current = expr
        val maxDepth = 8
        for (depth in 0 until maxDepth) {
            val c = current ?: return null
            current = when (c) {
                is IrBlock     -> c.statements.lastOrNull() as? IrExpression
                is IrComposite -> c.statements.lastOrNull() as? IrExpression
                is IrTypeOperatorCall -> c.argument
                is IrGetValue  -> {
                    // Reads of value parameters or any non-variable declaration stop the peel and
                    // return the read itself.
                    val v = c.symbol.owner as? IrVariable ?: return c
                    // A variable without an initializer also stops here and returns the read.
                    v.initializer ?: return c
                }
                else -> return c
            }
        }
        // After 8 peels the current expression is returned as it is, even if it is still a
        // wrapper.
        return current
    }

    /** Icon reference → its canonical name from [ComposeTokenRegistry], as a string literal. */
    private fun resolveIconStringLiteral(
        arg: IrExpression?,
        bundleBuilder: KtxBundleBuilder
    ): KBCValue? {
        // Only calls that ComposeTokenRegistry maps to a canonical icon name qualify. The interned
        // value is that canonical name, not the callee's FQ name.
        val unwrapped = unwrapStatic(arg) as? IrCall ?: return null
        val fq = unwrapped.symbol.owner.fqNameWhenAvailable?.asString() ?: return null
        val canonicalFq = ComposeTokenRegistry.iconCanonicalFqName(fq) ?: return null
        return KBCValue.StringLiteral(bundleBuilder.intern(canonicalFq))
    }

    /**
     * `androidx.compose.ui.text.font.FontFamily(Font(R.font.<name>))` → resource name.
     *
     * The first non-null argument must be a vararg holding exactly one Font.
     */
    private fun resolveFontFamilyResourceLiteral(
        arg: IrExpression?,
        bundleBuilder: KtxBundleBuilder
    ): KBCValue? {
        // Example: FontFamily(Font(R.font.inter)) resolves to the string "inter". A spread element
        // is not an IrExpression, so it yields null.
        val unwrapped = unwrapStatic(arg) as? IrCall ?: return null
        val fq = unwrapped.symbol.owner.fqNameWhenAvailable?.asString() ?: return null
        if (fq != FONT_FAMILY_FACTORY_FQ) return null
        // Null argument slots, such as defaulted parameters, are skipped; only the first supplied
        // argument counts.
        val firstArg = (0 until unwrapped.valueArgumentsCount)
            .asSequence()
            .mapNotNull { unwrapped.getValueArgument(it) }
            .firstOrNull() ?: return null
        val vararg = firstArg as? IrVararg ?: return null
        // Two or more fonts give null, so the argument moves on to the later paths.
        if (vararg.elements.size != 1) return null
        val onlyFont = vararg.elements.firstOrNull() as? IrExpression ?: return null
        val resourceName = extractFontResourceName(onlyFont) ?: return null
        return KBCValue.StringLiteral(bundleBuilder.intern(resourceName))
    }

    /** Bare `R.font.<name>` / `R.drawable.<name>` field → name. */
    private fun resolveResourceNameStringLiteral(
        arg: IrExpression?,
        bundleBuilder: KtxBundleBuilder
    ): KBCValue? {
        // Handles a bare field argument, e.g. R.drawable.example_icon becomes "example_icon". In
        // encode it runs after the painterResource resolver.
        val name = extractResourceFieldName(arg) ?: return null
        return KBCValue.StringLiteral(bundleBuilder.intern(name))
    }

    /** `Font(R.font.<name>)` → "<name>". */
    private fun extractFontResourceName(expr: IrExpression?): String? {
        // Only argument 0 is inspected; weight, style or other arguments are ignored.
        val unwrapped = unwrapStatic(expr) as? IrCall ?: return null
        val fq = unwrapped.symbol.owner.fqNameWhenAvailable?.asString() ?: return null
        if (fq != FONT_FACTORY_FQ) return null
        val resArg = unwrapped.getValueArgument(0) ?: return null
        return extractResourceFieldName(resArg)
    }

    /**
     * `R.<kind>.<fieldName>` → fieldName (e.g. "example_icon" from R.drawable.example_icon).
     *
     * Local variables, blocks, composites and casts around the field access are peeled first.
     */
    private fun extractResourceFieldName(expr: IrExpression?): String? {
        // Unlike unwrapStatic, a value read whose owner is not a variable, or has no initializer,
        // ends the search with null instead of stopping at the read.
        var cur = expr
        // Peel IrGetValue → its initializer; blocks/composites → last statement; IrTypeOperatorCall → its argument.
        var hops = 0
        while (hops < UNWRAP_LIMIT) {
            cur = when (cur) {
                is IrGetValue -> (cur.symbol.owner as? IrVariable)?.initializer ?: return null
                is IrBlock    -> cur.statements.lastOrNull() as? IrExpression
                is IrComposite -> cur.statements.lastOrNull() as? IrExpression
                is IrTypeOperatorCall -> cur.argument
                else -> break
            }
            // Once UNWRAP_LIMIT hops are used, the loop ends and whatever expression was reached
            // is tested as a field read.
            hops++
        }

        // Only a direct field read qualifies; a property getter call does not.
        val field = cur as? IrGetField ?: return null
        // Only fields of R.font and R.drawable classes count.
        val ownerClass = field.symbol.owner.parent as? IrClass
            ?: return null
        val ownerFq = ownerClass.fqNameWhenAvailable?.asString() ?: return null
        // The suffix match accepts the R class of any package. Other resource kinds, such as
        // R.string, return null.
        if (!ownerFq.endsWith(".R.font") && !ownerFq.endsWith(".R.drawable")) return null
        // The result is the field's simple name only, without the package or class.
        return field.symbol.owner.name.asString()
    }

    /**
     * `painterResource(R.drawable.<name>)` → name string for runtime drawable lookup.
     * Only fires when callee FQ is exactly `androidx.compose.ui.res.painterResource`.
     */
    private fun resolvePainterResourceLiteral(
        arg: IrExpression?,
        bundleBuilder: KtxBundleBuilder
    ): KBCValue? {
        // Only argument 0 is read, and it must peel down to an R.font or R.drawable field.
        val unwrapped = unwrapStatic(arg) as? IrCall ?: return null
        val fq = unwrapped.symbol.owner.fqNameWhenAvailable?.asString() ?: return null
        if (fq != PAINTER_RESOURCE_FACTORY_FQ) return null
        val resArg = unwrapped.getValueArgument(0) ?: return null
        val fieldName = extractResourceFieldName(resArg) ?: return null
        return KBCValue.StringLiteral(bundleBuilder.intern(fieldName))
    }

    /**
     * `Arrangement.spacedBy(dp)` / `Arrangement.spacedBy(dp, alignment)` →
     * ArrangementSpacedBy carrying the resolved Dp + alignment id (-1 = no alignment).
     */
    private fun resolveArrangementSpacedBy(arg: IrExpression?): KBCValue? {
        // Example: spacedBy(8.dp) becomes ArrangementSpacedBy(8f, -1). A spacing that does not
        // resolve to a static Dp returns null and falls through to the later paths.
        val unwrapped = unwrapStatic(arg) as? IrCall ?: return null
        val fq = unwrapped.symbol.owner.fqNameWhenAvailable?.asString() ?: return null
        if (fq != ARRANGEMENT_SPACED_BY_FQ) return null
        val dp = resolveStaticToken(unwrapped.getValueArgument(0), null) as? KBCValue.Dp
            ?: return null
        // The count guard avoids reading a second slot on a call whose callee has only one
        // parameter. An omitted alignment still arrives as null.
        val alignArg = if (unwrapped.valueArgumentsCount > 1) unwrapped.getValueArgument(1) else null
        val alignmentId = spacedByAlignmentByte(alignArg)
        return KBCValue.ArrangementSpacedBy(dp.value, alignmentId)
    }

    /**
     * -1 means no alignment. It is returned when the argument is absent or resolves to neither a
     * horizontal nor a vertical alignment id.
     */
    private fun spacedByAlignmentByte(alignmentArg: IrExpression?): Byte {
        if (alignmentArg == null) return -1
        return when (val token = resolveStaticToken(alignmentArg, null)) {
            is KBCValue.HorizontalAlignmentId -> token.id
            is KBCValue.VerticalAlignmentId -> token.id
            else -> -1
        }
    }

    private fun resolveStaticTokenFromCall(
        call: IrCall,
        paramTypeFqName: String?
    ): KBCValue? {
        // The registry is consulted first; a token it returns overrides the name-based rules
        // below.
        val token = ComposeTokenRegistry.resolve(call, paramTypeFqName)
        if (token != null) return token

        val fq = call.symbol.owner.fqNameWhenAvailable?.asString() ?: return null

        return when {
            // For a `value` getter, the result is whatever its dispatch receiver resolves to.
            fq.endsWith(".<get-value>") -> resolveStaticToken(call.dispatchReceiver, paramTypeFqName)
            // The numeric receiver is taken from the extension receiver, or from the dispatch
            // receiver if that is absent. Example: `1.5.dp` becomes Dp(1.5f) and `12.sp` becomes
            // Sp(12f).
            fq == "androidx.compose.ui.unit.<get-dp>" || fq == "androidx.compose.ui.unit.<get-sp>" -> {
                val numeric = resolveStaticConstFloat(call.extensionReceiver ?: call.dispatchReceiver)
                    ?: return null
                // fq is already one of the two getters, so the suffix is enough to tell them
                // apart.
                if (fq.endsWith(".<get-dp>")) KBCValue.Dp(numeric) else KBCValue.Sp(numeric)
            }
            else -> null
        }
    }

    /**
     * Mirrors encode's constant mapping with two differences: strings give null, so they are never
     * tokens, and unknown kinds give null instead of a register.
     */
    private fun resolveStaticTokenFromConst(constArg: IrConst): KBCValue? = when (val v = constArg.value) {
        is String -> null
        is Int -> KBCValue.IntVal(v)
        is Float -> KBCValue.FloatVal(v)
        is Double -> KBCValue.FloatVal(v.toFloat())
        is Boolean -> KBCValue.Bool(v)
        is Long -> KBCValue.IntVal(v.toInt())
        null -> KBCValue.Null
        else -> null
    }

    /**
     * Only numeric constants reached through unwrapping are accepted, e.g. Int 16 becomes 16f.
     * Large Long values lose precision as Float.
     */
    private fun resolveStaticConstFloat(expr: IrExpression?): Float? {
        val unwrapped = unwrapStatic(expr) ?: return null
        if (unwrapped !is IrConst) return null
        return when (val value = unwrapped.value) {
            is Float -> value
            is Double -> value.toFloat()
            is Int -> value.toFloat()
            is Long -> value.toFloat()
            else -> null
        }
    }

    /**
     * Each captured symbol is mapped to its parent register in the analyzer's order. Example:
     * captures bound to r3 and r5 give ClosureRef(fnIdx, [3, 5]). A missing binding throws
     * IllegalStateException through error.
     */
    private fun emitLambdaValue(
        lambda: IrFunctionExpression,
        emitter: KBCEmitter,
        buffer: KBCCodeBuffer,
        regs: RegisterAllocator
    ): KBCValue {
        // Snapshot the parent binding table before the lambda body is emitted.
        val parentBindings = emitter.snapshotParentBindings()
        val (fnIdx, captures) = emitter.emitLambdaAsFunctionWithCaptures(lambda, buffer, regs)
        // With nothing captured, no register array is needed and a plain FunctionRef is enough.
        if (captures.isEmpty()) return KBCValue.FunctionRef(fnIdx)

        val captureRegs = captures.capturedSymbols.map { sym ->
            // Every captured symbol must have a register in the parent; a missing one is a contract violation.
            parentBindings[sym] ?: error(
                "ClosureAnalyzer flagged $sym as captured but parent binding is missing — " +
                "analyzer/parent-binding contract violated"
            )
        }
        return KBCValue.ClosureRef(fnIdx, captureRegs.toIntArray())
    }

    /**
     * Uses the same search order as encode but returns only the function index and drops the
     * captures. When null is returned, nothing has been emitted.
     */
    internal fun resolveLambdaFnIdx(
        arg: IrExpression,
        emitter: KBCEmitter,
        buffer: KBCCodeBuffer,
        regs: RegisterAllocator
    ): Int? {
        if (arg is IrCall) {
            extractComposableSingletonLambda(arg)?.let {
                return emitter.emitLambdaAsFunctionWithCaptures(it, buffer, regs).first
            }
        }
        extractMemoizedLambda(arg)?.let {
            return emitter.emitLambdaAsFunctionWithCaptures(it, buffer, regs).first
        }
        if (arg is IrFunctionExpression) {
            return emitter.emitLambdaAsFunctionWithCaptures(arg, buffer, regs).first
        }
        return null
    }

    /**
     * Example: getter `<get-lambda-1>` on class `ComposableSingletons$…` looks up property
     * `lambda-1`. The lambda is taken from its backing field initializer. Any missing step returns
     * null.
     */
    private fun extractComposableSingletonLambda(call: IrCall): IrFunctionExpression? {
        val callee = call.symbol.owner
        val getterName = callee.name.asString()
        if (!getterName.startsWith("<get-lambda")) return null
        val ownerClass = callee.parent as? IrClass ?: return null
        if (!ownerClass.name.asString().startsWith("ComposableSingletons\$")) return null
        val propertyName = getterName.removePrefix("<get-").removeSuffix(">")
        val prop = ownerClass.declarations
            .filterIsInstance<IrProperty>()
            .firstOrNull { it.name.asString() == propertyName } ?: return null
        val backingField = prop.backingField ?: return null
        return backingField.initializer?.expression?.let { findFirstLambdaIn(it) }
    }

    /**
     * Recovers an [IrFunctionExpression] from:
     *   - bare `IrFunctionExpression` (already-unwrapped)
     *   - `IrCall(ComposableSingletons$<file>.<get-lambda-N>)` (non-capturing memoization)
     *   - a function-typed expression containing a user lambda
     *   - otherwise the first lambda nested in call or constructor arguments
     *
     * Returns null if no user lambda can be located.
     */
    internal fun recoverLambda(arg: IrExpression?): IrFunctionExpression? {
        // Emits nothing, unlike resolveLambdaFnIdx. The final fallback scans call and constructor
        // arguments.
        if (arg == null) return null
        if (arg is IrFunctionExpression) return arg
        if (arg is IrCall) extractComposableSingletonLambda(arg)?.let { return it }
        extractMemoizedLambda(arg)?.let { return it }
        return findFirstLambdaIn(arg)
    }

    private fun extractMemoizedLambda(arg: IrExpression): IrFunctionExpression? {
        // Uses the classifier FQ name of the argument's static type; a type without one returns
        // null.
        val fqName = arg.type.classFqName?.asString() ?: return null
        if (!isFunctionType(fqName)) return null
        return findUserLambda(arg)
    }

    private fun findUserLambda(expr: IrExpression): IrFunctionExpression? {
        // The AtomicReference is a mutable holder filled by the visitor; it stays null when no
        // lambda is found.
        val found = AtomicReference<IrFunctionExpression?>()
        val visitor = UserLambdaFinder(found)
        expr.accept(visitor, null)
        return found.get()
    }

    /** Whether [fqName] names a Kotlin function type. */
    internal fun isFunctionType(fqName: String?): Boolean {
        // Prefix matching covers Function0…FunctionN and the suspend variants.
        if (fqName == null) return false
        return fqName.startsWith("kotlin.Function") ||
            fqName.startsWith("kotlin.SuspendFunction") ||
            fqName.startsWith("kotlin.jvm.functions.Function")
    }

    /**
     * Searches depth-first, left to right, through value arguments of calls and constructor calls
     * only. Receivers and blocks are not searched, and null slots are skipped.
     */
    private fun findFirstLambdaIn(expr: IrExpression): IrFunctionExpression? {
        if (expr is IrFunctionExpression) return expr
        if (expr is IrCall)        for (i in 0 until expr.valueArgumentsCount) expr.getValueArgument(i)?.let { findFirstLambdaIn(it)?.let { f -> return f } }
        if (expr is IrConstructorCall) for (i in 0 until expr.valueArgumentsCount) expr.getValueArgument(i)?.let { findFirstLambdaIn(it)?.let { f -> return f } }
        return null
    }

    private fun evalToRegister(
        arg: IrExpression,
        emitter: KBCEmitter,
        buffer: KBCCodeBuffer,
        regs: RegisterAllocator
    ): KBCValue {
        // Emits code that computes the expression into the buffer and wraps the returned register
        // index.
        val reg = emitter.emitExpressionInternal(arg, buffer, regs)
        return KBCValue.Register(reg)
    }

    /**
     * Only a literal first argument is accepted. A Long is narrowed as in encode.
     */
    private fun colorArgFromConstructor(call: IrConstructorCall): Int? {
        val argOne = call.getValueArgument(0) as? IrConst ?: return null
        return when (val v = argOne.value) {
            is Long -> v.toInt()
            is Int  -> v
            else    -> null
        }
    }

    private fun colorArgFromCall(call: IrCall): Int? {
        // valueArgumentsCount counts the callee's parameter slots, so any overload with more than
        // one parameter is decoded from channels by KBCModifierIRWalker.
        if (call.valueArgumentsCount > 1) return KBCModifierIRWalker.argbFromChannels(call)
        val argOne = call.getValueArgument(0) as? IrConst ?: return null
        return when (val v = argOne.value) {
            is Long -> v.toInt()
            is Int  -> v
            else    -> null
        }
    }

    /** Maximum number of wrapper layers peeled when looking for a resource field. */
    private const val UNWRAP_LIMIT = 8
    /**
     * These names are compared by exact equality, so every overload with the same FQ name matches.
     */
    private const val FONT_FACTORY_FQ = "androidx.compose.ui.text.font.Font"
    private const val FONT_FAMILY_FACTORY_FQ = "androidx.compose.ui.text.font.FontFamily"
    private const val PAINTER_RESOURCE_FACTORY_FQ = "androidx.compose.ui.res.painterResource"
    private const val ARRANGEMENT_SPACED_BY_FQ =
        "androidx.compose.foundation.layout.Arrangement.spacedBy"
}
