/*
 * Turns Kotlin IR into KBC register code one function at a time, writing each finished function
 * into a slot of the bundle builder. A driver first reserves view model indices and planned
 * function slots, then calls emitComposable, emitHelper and emitViewModel, and calls
 * finalizeTypePool once every value type has been met. Each function runs inside inFunction, which
 * swaps in a fresh FunctionContext, code buffer and register allocator. Statements and expressions
 * are lowered recursively, and every expression returns the register that holds its value.
 * emitCall routes each call to the first rule that claims it, and ComposeIrLowering,
 * SuspendStateMachineBuilder and KBCValueEncoder are handed this emitter while a function is open.
 */
package dev.lanmerel.compiler.emit

import dev.lanmerel.adapters.catalog.ComposableAdapter
import dev.lanmerel.adapters.catalog.ComposeAdapterCatalog
import dev.lanmerel.bytecode.KBCCodeBuffer
import dev.lanmerel.bytecode.KBCComposableDescriptor
import dev.lanmerel.bytecode.KBCFunction
import dev.lanmerel.bytecode.KBCInstruction
import dev.lanmerel.bytecode.KBCValue
import dev.lanmerel.bytecode.KBCViewModelDescriptor
import dev.lanmerel.bytecode.RegisterAllocator
import dev.lanmerel.compiler.CapabilityResolver
import dev.lanmerel.compiler.LanmerelAnnotations
import dev.lanmerel.compiler.UnresolvableCallException
import dev.lanmerel.compiler.bundle.KtxBundleBuilder
import dev.lanmerel.compiler.registry.CapabilityKind
import dev.lanmerel.compiler.registry.LoadedCapabilityRegistry
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.declarations.IrAnonymousInitializer
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrFile
import org.jetbrains.kotlin.ir.declarations.IrLocalDelegatedProperty
import org.jetbrains.kotlin.ir.declarations.IrProperty
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.declarations.IrVariable
import org.jetbrains.kotlin.ir.expressions.IrBlockBody
import org.jetbrains.kotlin.ir.expressions.IrBody
import org.jetbrains.kotlin.ir.expressions.IrBreak
import org.jetbrains.kotlin.ir.expressions.IrBreakContinue
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrConst
import org.jetbrains.kotlin.ir.expressions.IrConstructorCall
import org.jetbrains.kotlin.ir.expressions.IrContainerExpression
import org.jetbrains.kotlin.ir.expressions.IrDoWhileLoop
import org.jetbrains.kotlin.ir.expressions.IrElseBranch
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrExpressionBody
import org.jetbrains.kotlin.ir.expressions.IrFunctionAccessExpression
import org.jetbrains.kotlin.ir.expressions.IrFunctionExpression
import org.jetbrains.kotlin.ir.expressions.IrFunctionReference
import org.jetbrains.kotlin.ir.expressions.IrGetEnumValue
import org.jetbrains.kotlin.ir.expressions.IrGetField
import org.jetbrains.kotlin.ir.expressions.IrGetObjectValue
import org.jetbrains.kotlin.ir.expressions.IrGetValue
import org.jetbrains.kotlin.ir.expressions.IrLoop
import org.jetbrains.kotlin.ir.expressions.IrReturn
import org.jetbrains.kotlin.ir.expressions.IrSetField
import org.jetbrains.kotlin.ir.expressions.IrSetValue
import org.jetbrains.kotlin.ir.expressions.IrSpreadElement
import org.jetbrains.kotlin.ir.expressions.IrStringConcatenation
import org.jetbrains.kotlin.ir.expressions.IrThrow
import org.jetbrains.kotlin.ir.expressions.IrTypeOperator
import org.jetbrains.kotlin.ir.expressions.IrTypeOperatorCall
import org.jetbrains.kotlin.ir.expressions.IrVararg
import org.jetbrains.kotlin.ir.expressions.IrWhen
import org.jetbrains.kotlin.ir.expressions.IrWhileLoop
import org.jetbrains.kotlin.ir.symbols.IrValueSymbol
import org.jetbrains.kotlin.ir.types.classFqName
import org.jetbrains.kotlin.ir.types.getClass
import org.jetbrains.kotlin.ir.types.isUnit
import org.jetbrains.kotlin.ir.util.fileOrNull
import org.jetbrains.kotlin.ir.util.hasAnnotation
import org.jetbrains.kotlin.ir.util.kotlinFqName
import org.jetbrains.kotlin.ir.util.parentAsClass

/**
 * Lowers the IR of the module's Lanmerel functions, linked helpers, lambdas and view models to
 * KBC, filling the function slots, manifests, modifier table and type pool of [bundleBuilder].
 *
 * Every planned function gets its slot from [reservePlannedFunctions] before any body is
 * emitted, so calls can point forward. A function's parameters take its first registers (a
 * lambda's captured values before them); registers start out null, so an expression whose value
 * is Unit yields a register nothing writes.
 */
class KBCEmitter(
    private val pluginContext: IrPluginContext,
    private val registry: LoadedCapabilityRegistry,
    private val catalog: ComposeAdapterCatalog,
    private val bundleBuilder: KtxBundleBuilder,
    private val debugMode: Boolean,
    private val messageCollector: MessageCollector,
) {
    /** The planned functions; the resolver skips calls to them. Filled by [reservePlannedFunctions]. */
    private val plannedFunctions = LinkedHashSet<IrSimpleFunction>()
    /**
     * Maps each planned function to its reserved slot. A callee found here is treated by emitCall
     * as a module function (CallFunction or a suspension point). Lambda slots are never stored
     * here, and indexOf throws for a function that was not reserved.
     */
    private val functionIndex = mutableMapOf<IrSimpleFunction, Int>()
    /**
     * Maps each view model class to its descriptor index, taken from its position in the list
     * given to reserveViewModelDescriptors. lanmerelViewModel<T>() looks up its type argument here
     * and fails for a class that was never reserved.
     */
    private val viewModelIndex = mutableMapOf<IrClass, Int>()
    /**
     * Caches each lambda expression with its slot and captures, so a lambda reached twice (for
     * instance once through the encoder and once directly) is emitted only once and keeps a single
     * slot.
     */
    private val lambdaFunctions = mutableMapOf<IrFunctionExpression, Pair<Int, LambdaCaptures>>()
    /**
     * Maps an adapter FqName to the parameters dropped at any of its call sites. The sets drop
     * repeats across call sites, and the linked order keeps composeRemapSummary's text in
     * first-seen order.
     */
    private val droppedParams = linkedMapOf<String, LinkedHashSet<DroppedParam>>()
    /**
     * Collects the module value types met during emission. Its descriptors become the bundle's
     * type pool in finalizeTypePool.
     */
    private val typeTable = KbcTypeTable()
    private val composeLowering = ComposeIrLowering(registry)
    private val suspendBuilder = SuspendStateMachineBuilder(this, pluginContext)
    /**
     * Counts suspension points across the whole emitter, not per function, so ids stay distinct in
     * the bundle: the first point met anywhere gets 0, and the next, in whatever function, gets 1.
     */
    private var suspendPointIds = 0

    /** The classes whose field initialisers are being emitted; see [emitFieldInitializers]. */
    private val filling = mutableSetOf<IrClass>()

    /** The call being folded through [KBCValueEncoder]; when it comes back here it is emitted. */
    private var folding: IrExpression? = null

    /** Resolves registry capability calls and records them in the capability manifest. */
    val resolver = CapabilityResolver(registry, bundleBuilder, plannedFunctions)

    /** What the function being emitted binds: its values' registers, its loops, its continuations. */
    private class FunctionContext(
        val name: String,
        val file: IrFile?,
        /** Local delegated property accessor → its delegate variable. */
        val delegates: MutableMap<IrSimpleFunction, IrValueSymbol>,
    ) {
        // Maps each symbol to its register: every parameter, capture, local variable and bound
        // constructor parameter of the current function. registerOf throws for a symbol not bound
        // here.
        val bindings = mutableMapOf<IrValueSymbol, Int>()
        // Maps a suspension point id to the instruction offset to resume at. finish copies this
        // map into the KBCFunction, so finish has to run before inFunction puts the caller's
        // context back.
        val continuations = mutableMapOf<Int, Int>()
        // Holds the loops currently open, each with its pending jumps. emitLoop removes its entry
        // on exit, so a break or continue naming a loop not in this map throws instead of jumping.
        val loops = mutableMapOf<IrLoop, LoopFrame>()
        // Numbers this function's lambdas for their names: the first becomes "<name>$lambda-0",
        // the next "<name>$lambda-1".
        var lambdaCount = 0
    }

    /** Offsets of a loop's `break` and `continue` jumps, pointed at their targets when it ends. */
    private class LoopFrame {
        /**
         * Offsets of the Jump(-1) placeholders written by break and continue; emitLoop patches
         * them once the loop's end and test offsets are known.
         */
        val breaks = mutableListOf<Int>()
        val continues = mutableListOf<Int>()
    }

    /**
     * A placeholder context in effect between functions. inFunction replaces it for each function
     * and restores the previous one, so nested emission (a lambda inside a composable) returns to
     * its parent's bindings.
     */
    private var ctx = FunctionContext("", null, mutableMapOf())

    // ─────────────────────────────────────────────────────────────────────────
    // Planning and top-level emission
    // ─────────────────────────────────────────────────────────────────────────

    /** Gives each view model its descriptor index (the order they are emitted in) and its type. */
    fun reserveViewModelDescriptors(classes: List<IrClass>) {
        // The index is the class's position in [classes]; a class listed twice keeps its later
        // position, since the map entry is overwritten.
        classes.forEachIndexed { i, cls ->
            viewModelIndex[cls] = i
            // Called to enter the class in the type table before any body is emitted; the returned
            // type index is not kept here.
            typeTable.indexOf(cls)
        }
    }

    /** The member functions of [cls] that have a body of their own. */
    fun viewModelMembers(cls: IrClass): List<IrSimpleFunction> =
        cls.declarations.filterIsInstance<IrSimpleFunction>().filter { !it.isFakeOverride && it.body != null }

    /** Reserves a function slot for each of [functions], once each. */
    fun reservePlannedFunctions(functions: List<IrSimpleFunction>) {
        // plannedFunctions.add returns false for a function already planned, so a duplicate (in
        // this list or an earlier one) keeps its first slot and reserves no new one. The set is
        // the same object the resolver was built with, so the resolver also sees functions planned
        // after it was constructed.
        for (fn in functions) {
            if (plannedFunctions.add(fn)) functionIndex[fn] = bundleBuilder.reserveFunctionSlot()
        }
    }

    /**
     * The function must already be planned, or indexOf throws. The descriptor's paramCount counts
     * value parameters only, whereas the emitted KBCFunction's paramCount also counts receivers.
     */
    fun emitComposable(fn: IrSimpleFunction): KBCComposableDescriptor {
        val index = indexOf(fn)
        emitFunction(fn, index, fn.kotlinFqName.asString())
        return KBCComposableDescriptor(bundleBuilder.intern(fn.kotlinFqName.asString()), index, fn.valueParameters.size)
    }

    /**
     * Takes the same path as emitComposable but builds no descriptor, so the helper is reached
     * only through its slot index.
     */
    fun emitHelper(fn: IrSimpleFunction) {
        emitFunction(fn, indexOf(fn), fn.kotlinFqName.asString())
    }

    /**
     * Emits the view model's init function (its property initialisers and init blocks, in
     * declaration order, with the instance in register 0) and its members.
     */
    fun emitViewModel(cls: IrClass): KBCViewModelDescriptor {
        val fqName = cls.kotlinFqName.asString()
        // The init function gets a slot of its own outside the plan, so it has no entry in
        // functionIndex and is reached through the descriptor's initFunctionIndex.
        val initIndex = bundleBuilder.reserveFunctionSlot()
        // The first alloc in the fresh allocator is the instance register, which matches the
        // paramCount of 1 and captureCount of 0 given to finish.
        inFunction("$fqName.<init>", cls.fileOrNull) { buffer, regs ->
            emitFieldInitializers(cls, regs.alloc(), false, buffer, regs)
            bundleBuilder.setFunction(initIndex, finish("$fqName.<init>", 1, 0, false, buffer, regs))
        }
        // Members must have been planned beforehand, or indexOf throws. The map is keyed by simple
        // name, so when two overloads share a name only the later one's slot is kept.
        val members = viewModelMembers(cls).associate { member ->
            emitFunction(member, indexOf(member), member.kotlinFqName.asString())
            member.name.asString() to indexOf(member)
        }
        return KBCViewModelDescriptor(bundleBuilder.intern(fqName), typeTable.indexOf(cls), initIndex, members)
    }

    /**
     * Sets each field of [cls] held in [self] from its initialiser, in declaration order, running
     * its init blocks between them. A module object or enum entry has no init function of its
     * own, so [valsOnly] fills its `val`s each time it is fetched: a `var` keeps what was written.
     */
    private fun emitFieldInitializers(cls: IrClass, self: Int, valsOnly: Boolean, buffer: KBCCodeBuffer, regs: RegisterAllocator) {
        // An object whose initialiser reads the object itself is being filled already.
        if (!filling.add(cls)) return
        // Binds the class's this receiver to [self], so an initialiser that reads another property
        // of the instance reads from the object being filled.
        cls.thisReceiver?.let { bindLocal(it.symbol, self) }
        for (declaration in cls.declarations) {
            when (declaration) {
                is IrProperty -> if (!(valsOnly && declaration.isVar)) declaration.backingField?.initializer?.expression?.let { init ->
                    val ordinal = fieldOrdinal(cls, declaration.name.asString())
                    // Each initialiser is emitted inline into the current function. When the
                    // object is fetched through emitObject or an enum entry, its vals are
                    // therefore recomputed at every fetch site.
                    buffer.write(KBCInstruction.SetField(self, ordinal, emitExpressionInternal(init, buffer, regs)))
                }
                is IrAnonymousInitializer -> if (!valsOnly) emitBody(declaration.body, buffer, regs)
                else -> Unit
            }
        }
        // Cleared again so that the next fetch of the same class, in this or another function,
        // emits its initialisers anew. Only a fetch made while the class is being filled is cut
        // short.
        filling.remove(cls)
    }

    /** Installs the module value types met during emission as the bundle's type pool. */
    fun finalizeTypePool() {
        // Reads the table as it stands now, so only the types met before this call are installed.
        bundleBuilder.installTypePool(typeTable.descriptors())
    }

    /** The Compose adapter parameters that had to be dropped, or null when none were. */
    fun composeRemapSummary(): String? {
        // With two adapters the output reads "LanmerelBC: Compose adapter parameters dropped —
        // a.B: x (r1), y (r2); c.D: z (r3)", with the adapters in first-seen order.
        if (droppedParams.isEmpty()) return null
        return "LanmerelBC: Compose adapter parameters dropped — " + droppedParams.entries.joinToString("; ") { (fq, drops) ->
            "$fq: " + drops.joinToString { "${it.name} (${it.reason})" }
        }
    }

    /**
     * Only planned functions have an index here; lambdas and view model init functions are reached
     * through slots of their own.
     */
    private fun indexOf(fn: IrSimpleFunction): Int =
        functionIndex[fn] ?: throw KBCEmissionException("${fn.kotlinFqName} was never planned")

    // ─────────────────────────────────────────────────────────────────────────
    // Functions and lambdas
    // ─────────────────────────────────────────────────────────────────────────

    /** Runs [body] in a fresh function context, restoring the caller's afterwards. */
    private inline fun inFunction(
        name: String,
        file: IrFile?,
        body: (KBCCodeBuffer, RegisterAllocator) -> Unit,
    ) {
        // The delegates map is copied, so a lambda sees its parent's delegated properties, but the
        // ones it declares itself do not leak into the parent. Bindings, loops and continuations
        // start empty.
        val saved = ctx
        // Accessor mappings are symbol-keyed, so a lambda keeps seeing its parent's delegates.
        ctx = FunctionContext(name, file ?: saved.file, saved.delegates.toMutableMap())
        // finally restores the caller's context even when emission throws, so a failure inside a
        // nested lambda leaves the parent's bindings in place.
        try {
            // Each function gets its own buffer and allocator, so instruction offsets and register
            // numbers are local to it.
            body(KBCCodeBuffer(), RegisterAllocator())
        } finally {
            ctx = saved
        }
    }

    private fun emitFunction(fn: IrSimpleFunction, index: Int, name: String, captures: List<IrValueSymbol> = emptyList()) {
        inFunction(name, fn.fileOrNull) { buffer, regs ->
            captures.forEach { bindLocal(it, regs.alloc()) }
            // Registers are bound in this order: captures, then the dispatch receiver, the
            // extension receiver and the value parameters. A lambda with two captures and one
            // parameter has the captures in its first two registers and the parameter in the
            // third.
            val params = listOfNotNull(fn.dispatchReceiverParameter, fn.extensionReceiverParameter) + fn.valueParameters
            params.forEach { bindLocal(it.symbol, regs.alloc()) }
            for (param in fn.valueParameters) {
                val default = param.defaultValue?.expression ?: continue
                val reg = ctx.bindings.getValue(param.symbol)
                // Each defaulted parameter gets a guard. JumpIfNotDefault is written with target
                // -1, the default is evaluated into the parameter's register, and the jump is then
                // patched to the offset just after, so a value the caller supplied skips the
                // default. Defaults run in parameter order, so a default can read an earlier
                // parameter.
                val skipAt = buffer.size
                buffer.write(KBCInstruction.JumpIfNotDefault(reg, -1))
                buffer.write(KBCInstruction.Move(reg, emitExpressionInternal(default, buffer, regs)))
                buffer.patch(skipAt, KBCInstruction.JumpIfNotDefault(reg, buffer.size))
            }
            // A suspend function's body goes to the state-machine builder instead of emitBody;
            // finish then reads whatever continuation points were recorded in this context.
            if (fn.isSuspend) {
                suspendBuilder.emitSuspendFunction(fn, buffer, regs)
            } else {
                // A function without a body emits only the closing Return that finish appends.
                fn.body?.let { emitBody(it, buffer, regs) }
            }
            // The paramCount given here counts the receivers as well as the value parameters,
            // matching the registers bound above.
            bundleBuilder.setFunction(index, finish(name, params.size, captures.size, fn.isSuspend, buffer, regs))
        }
    }

    private fun finish(
        name: String,
        paramCount: Int,
        captureCount: Int,
        isSuspend: Boolean,
        buffer: KBCCodeBuffer,
        regs: RegisterAllocator,
    ): KBCFunction {
        // Always ends in a return, so a jump to the end of the body has an instruction to land on.
        buffer.write(KBCInstruction.Return(-1))
        // Logs the instruction count in debug mode, including the closing Return just written.
        if (debugMode) {
            messageCollector.report(CompilerMessageSeverity.LOGGING, "LanmerelBC: emitted $name (${buffer.size} instructions)")
        }
        // regs.count covers every register allocated while the body was emitted. Source lines are
        // kept only in debug mode, and otherwise the list is empty.
        return KBCFunction(
            nameIndex = bundleBuilder.intern(name),
            paramCount = paramCount,
            captureCount = captureCount,
            registerCount = regs.count,
            isSuspend = isSuspend,
            instructions = buffer.toList(),
            continuations = ctx.continuations.toMap(),
            lines = if (debugMode) buffer.lines() else emptyList(),
        )
    }

    private fun emitBody(body: IrBody, buffer: KBCCodeBuffer, regs: RegisterAllocator) {
        // A block body falls off its end onto the Return(-1) that finish appends, while an
        // expression body returns its value explicitly.
        when (body) {
            is IrBlockBody -> body.statements.forEach { emitStatementInternal(it, buffer, regs) }
            is IrExpressionBody -> buffer.write(KBCInstruction.Return(emitExpressionInternal(body.expression, buffer, regs)))
            else -> throw KBCEmissionException("Unsupported body ${body::class.simpleName} in ${ctx.name}")
        }
    }

    /**
     * Emits [lambda] as a function of its own, its captured values (found by [ClosureAnalyzer])
     * taking its first registers. A lambda is emitted once however often it is met.
     */
    fun emitLambdaAsFunctionWithCaptures(
        lambda: IrFunctionExpression,
        buffer: KBCCodeBuffer,
        regs: RegisterAllocator,
    ): Pair<Int, LambdaCaptures> {
        // On a repeat visit the cached pair is returned as is, with no new slot, name or
        // lambdaCount step.
        lambdaFunctions[lambda]?.let { return it }
        // Captures are computed against the enclosing function's current bindings, so this must
        // run while that function is being emitted and after the captured values are bound.
        val captures = ClosureAnalyzer.analyze(lambda, ctx.bindings, ctx.delegates)
        val index = bundleBuilder.reserveFunctionSlot()
        // Nested lambdas compound their names. The first lambda in a.b.Screen is
        // a.b.Screen$lambda-0, and the first lambda inside that one is
        // a.b.Screen$lambda-0$lambda-0, because ctx.name is then the lambda's own name.
        val name = "${ctx.name}\$lambda-${ctx.lambdaCount++}"
        emitFunction(lambda.function, index, name, captures.capturedSymbols)
        return (index to captures).also { lambdaFunctions[lambda] = it }
    }

    /** The bindings of the function being emitted, as a lambda about to be emitted sees them. */
    fun snapshotParentBindings(): Map<IrValueSymbol, Int> = ctx.bindings.toMap()

    /**
     * Returns null when the symbol is not bound in the current function, whereas registerOf
     * throws.
     */
    fun valueRegisterFor(symbol: IrValueSymbol): Int? = ctx.bindings[symbol]

    /**
     * Binding the same symbol again overwrites the earlier register.
     */
    fun bindLocal(symbol: IrValueSymbol, register: Int) {
        ctx.bindings[symbol] = register
    }

    /**
     * Returns the current count and then increments it, giving 0, 1, 2 and so on.
     */
    fun nextSuspendPointId(): Int = suspendPointIds++

    fun recordContinuationPoint(id: Int, offset: Int) {
        // Stored in the current function's context; a repeated id overwrites its earlier offset.
        ctx.continuations[id] = offset
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Statements and expressions
    // ─────────────────────────────────────────────────────────────────────────

    fun emitStatementInternal(stmt: IrStatement, buffer: KBCCodeBuffer, regs: RegisterAllocator) {
        // The file entry's line numbers start at zero, hence the +1. The line is set before each
        // statement, so a nested statement overrides its parent's line until the next statement
        // starts.
        if (debugMode) ctx.file?.let { buffer.currentLine = it.fileEntry.getLineNumber(stmt.startOffset) + 1 }
        when (stmt) {
            is IrVariable -> {
                // The variable gets its own register and a Move copies the initial value into it,
                // so a later assignment to the variable leaves the initialiser's register alone.
                // With no initialiser, the register stays null until the variable is assigned.
                val reg = regs.alloc()
                bindLocal(stmt.symbol, reg)
                stmt.initializer?.let { buffer.write(KBCInstruction.Move(reg, emitExpressionInternal(it, buffer, regs))) }
            }
            is IrLocalDelegatedProperty -> {
                // The delegate holds the state; the accessors read and write it (see emitCall).
                emitStatementInternal(stmt.delegate, buffer, regs)
                // The getter and, for a var, the setter both map to the delegate variable just
                // bound above. emitCall then turns calls to these accessors into StateGet or
                // StateSet on that register.
                ctx.delegates[stmt.getter] = stmt.delegate.symbol
                stmt.setter?.let { ctx.delegates[it] = stmt.delegate.symbol }
            }
            is IrExpression -> emitExpressionInternal(stmt, buffer, regs)
            else -> throw KBCEmissionException("Unsupported statement ${stmt::class.simpleName} in ${ctx.name}")
        }
    }

    /** Emits [expr] and returns the register holding its value. */
    fun emitExpressionInternal(expr: IrExpression, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int = when (expr) {
        is IrConst -> load(constValue(expr), buffer, regs)
        is IrGetValue -> registerOf(expr.symbol)
        is IrSetValue -> {
            // An assignment's own value is Unit, so a fresh register that nothing writes is
            // returned.
            buffer.write(KBCInstruction.Move(registerOf(expr.symbol), emitExpressionInternal(expr.value, buffer, regs)))
            regs.alloc()
        }
        is IrStringConcatenation -> {
            // Parts are emitted left to right before Concat, so their side effects run in source
            // order.
            val parts = expr.arguments.map { emitExpressionInternal(it, buffer, regs) }
            regs.alloc().also { buffer.write(KBCInstruction.Concat(it, parts)) }
        }
        is IrTypeOperatorCall -> emitTypeOperator(expr, buffer, regs)
        is IrWhen -> emitWhen(expr, buffer, regs)
        is IrLoop -> emitLoop(expr, buffer, regs)
        is IrBreakContinue -> {
            // Loop frames live in the current function's context, so a break or continue whose
            // loop belongs to another function also ends up here.
            val frame = ctx.loops[expr.loop] ?: throw KBCEmissionException("Jump out of an unknown loop in ${ctx.name}")
            (if (expr is IrBreak) frame.breaks else frame.continues) += buffer.size
            // Target -1 is a placeholder that emitLoop patches once it knows the loop's end or
            // test offset.
            buffer.write(KBCInstruction.Jump(-1))
            regs.alloc()
        }
        is IrReturn -> {
            // The value is emitted even when it is Unit, so its side effects still run; only its
            // register is left out of the Return.
            val value = emitExpressionInternal(expr.value, buffer, regs)
            buffer.write(KBCInstruction.Return(if (expr.value.type.isUnit()) -1 else value))
            regs.alloc()
        }
        is IrThrow -> {
            // Nothing runs after a throw, so the fresh register returned only gives the expression
            // a result.
            buffer.write(KBCInstruction.Throw(emitExpressionInternal(expr.value, buffer, regs)))
            regs.alloc()
        }
        is IrContainerExpression -> emitContainer(expr, buffer, regs)
        is IrGetObjectValue -> emitObject(expr, buffer, regs)
        is IrGetEnumValue -> {
            val entry = expr.symbol.owner
            val cls = entry.parentAsClass
            // An enum of the module is built from KBC instructions. Any other enum entry is
            // fetched by a named call such as "a.b.E.X", with no receiver.
            if (typeTable.isKbcValueType(cls)) {
                val dst = regs.alloc()
                // The entry is identified by its type index plus its interned entry name.
                buffer.write(KBCInstruction.GetEnumEntry(dst, typeTable.indexOf(cls), bundleBuilder.intern(entry.name.asString())))
                // The entry's constructor arguments are what its property initialisers read.
                (entry.initializerExpression?.expression as? IrFunctionAccessExpression)?.let { constructorArgumentRegisters(it, buffer, regs) }
                // valsOnly is true, so each fetch recomputes the entry's vals from the constructor
                // arguments bound just above.
                emitFieldInitializers(cls, dst, true, buffer, regs)
                dst
            } else {
                emitNamed("${cls.kotlinFqName}.${entry.name}", -1, emptyList(), buffer, regs)
            }
        }
        is IrFunctionExpression -> load(KBCValueEncoder.encode(expr, null, this, bundleBuilder, buffer, regs), buffer, regs)
        is IrFunctionReference -> {
            // Only planned functions can be referenced. A reference to a library or unplanned
            // function, or to a constructor, throws UnresolvableCallException.
            val target = expr.symbol.owner as? IrSimpleFunction
            val index = target?.let { functionIndex[it] } ?: throw UnresolvableCallException(expr.symbol.owner.kotlinFqName.asString())
            // A bound receiver (`vm::bump`) is captured, so it lands in the register the callee reads it from.
            val bound = listOfNotNull(expr.dispatchReceiver, expr.extensionReceiver).map { emitExpressionInternal(it, buffer, regs) }
            // Bound receivers are emitted dispatch first, then extension, the same order in which
            // emitFunction binds them.
            load(if (bound.isEmpty()) KBCValue.FunctionRef(index) else KBCValue.ClosureRef(index, bound.toIntArray()), buffer, regs)
        }
        is IrCall -> emitCall(expr, buffer, regs)
        is IrConstructorCall -> emitConstructorCall(expr, buffer, regs)
        is IrGetField -> {
            val field = expr.symbol.owner
            // A field that backs a property is addressed by the property's name, since that is the
            // name fieldOrdinal looks up.
            val name = field.correspondingPropertySymbol?.owner?.name ?: field.name
            val instance = expr.receiver
            // With no receiver, the initialiser is emitted afresh at every read, so each read
            // re-runs its calculation. A field with no receiver and no initialiser throws.
            if (instance == null) {
                // A top-level property has no instance to hold it: a read gives its initialiser's value.
                emitExpressionInternal(field.initializer?.expression ?: throw KBCEmissionException("Static field ${field.name}"), buffer, regs)
            } else {
                val receiver = emitExpressionInternal(instance, buffer, regs)
                regs.alloc().also { buffer.write(KBCInstruction.GetField(it, receiver, fieldOrdinal(field.parentAsClass, name.asString()))) }
            }
        }
        is IrSetField -> {
            val field = expr.symbol.owner
            val name = field.correspondingPropertySymbol?.owner?.name ?: field.name
            // The receiver is evaluated before the value. A field with no receiver cannot be
            // written and throws.
            val receiver = emitExpressionInternal(expr.receiver ?: throw KBCEmissionException("Static field ${field.name}"), buffer, regs)
            val value = emitExpressionInternal(expr.value, buffer, regs)
            buffer.write(KBCInstruction.SetField(receiver, fieldOrdinal(field.parentAsClass, name.asString()), value))
            regs.alloc()
        }
        is IrVararg -> {
            val elements = expr.elements.map {
                // A spread element's array is passed as a single element of the arrayOf call; it
                // is not expanded.
                emitExpressionInternal(if (it is IrSpreadElement) it.expression else it as IrExpression, buffer, regs)
            }
            // The vararg becomes a kotlin.arrayOf named call with no receiver, and its result
            // register stands for the array.
            emitNamed("kotlin.arrayOf", -1, elements, buffer, regs)
        }
        else -> throw KBCEmissionException("Unsupported expression ${expr::class.simpleName} in ${ctx.name}")
    }

    private fun emitContainer(expr: IrContainerExpression, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        // -1 marks that no value has been produced yet. A container that is empty or ends in a
        // statement that is not an expression returns a fresh unwritten register instead.
        var result = -1
        expr.statements.forEachIndexed { i, stmt ->
            if (i == expr.statements.lastIndex && stmt is IrExpression) {
                result = emitExpressionInternal(stmt, buffer, regs)
            } else {
                emitStatementInternal(stmt, buffer, regs)
            }
        }
        return if (result >= 0) result else regs.alloc()
    }

    private fun emitTypeOperator(expr: IrTypeOperatorCall, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        val src = emitExpressionInternal(expr.argument, buffer, regs)
        if (expr.operator !in CHECKED_OPERATORS) {
            // Casts and coercions keep the value as it is; the runtime's values carry their types.
            return src
        }
        // A check on a type parameter has no class FqName to test against, so it throws.
        val typeName = expr.typeOperand.classFqName?.asString() ?: throw KBCEmissionException("Type check on a type parameter in ${ctx.name}")
        val dst = regs.alloc()
        // TypeCheck leaves a Boolean in dst, which is the answer for `is` and the jump condition
        // for `as?`.
        buffer.write(KBCInstruction.TypeCheck(dst, src, bundleBuilder.intern(typeName)))
        when (expr.operator) {
            IrTypeOperator.INSTANCEOF -> return dst
            IrTypeOperator.SAFE_CAST -> {
                // `as?` gives the value when it is an instance of the type, null otherwise.
                val result = load(KBCValue.Null, buffer, regs)
                // buffer.size is this jump's own offset, so +2 skips both the jump and the Move.
                // With the jump at 10 and the Move at 11, a failed check lands at 12 and result
                // stays null.
                buffer.write(KBCInstruction.JumpIfFalse(dst, buffer.size + 2))
                buffer.write(KBCInstruction.Move(result, src))
                return result
            }
            else -> return emitNamed("kotlin.Boolean.not", dst, emptyList(), buffer, regs)
        }
    }

    private fun emitWhen(expr: IrWhen, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        // Every branch writes one shared result register. If no branch matches and there is no
        // else, it stays null.
        val dst = regs.alloc()
        val ends = mutableListOf<Int>()
        for (branch in expr.branches) {
            // An else branch or a literal `true` condition ends the chain. Its result is moved in
            // with no jump, and any later branches are not emitted.
            val unconditional = branch is IrElseBranch || (branch.condition as? IrConst)?.value == true
            if (unconditional) {
                buffer.write(KBCInstruction.Move(dst, emitExpressionInternal(branch.result, buffer, regs)))
                break
            }
            val cond = emitExpressionInternal(branch.condition, buffer, regs)
            val skipAt = buffer.size
            // The JumpIfFalse gets its real target once this branch's trailing Jump is written, so
            // it lands on the next branch's condition.
            buffer.write(KBCInstruction.JumpIfFalse(cond, -1))
            buffer.write(KBCInstruction.Move(dst, emitExpressionInternal(branch.result, buffer, regs)))
            ends += buffer.size
            buffer.write(KBCInstruction.Jump(-1))
            buffer.patch(skipAt, KBCInstruction.JumpIfFalse(cond, buffer.size))
        }
        // For `if (c) a else b` the code is: JumpIfFalse on c past the Jump, Move dst←a, Jump to
        // the end, Move dst←b, and the end follows.
        ends.forEach { buffer.patch(it, KBCInstruction.Jump(buffer.size)) }
        return dst
    }

    /** `while` tests before the body, `do … while` after it; `for` reaches here as a `while`. */
    private fun emitLoop(loop: IrLoop, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        // The frame is registered before the body is emitted, so break and continue inside the
        // body can find it.
        val frame = LoopFrame()
        ctx.loops[loop] = frame
        // start is where the back jump lands: the test for a while loop, the body for a do-while.
        val start = buffer.size
        val testFirst = loop is IrWhileLoop
        // A do-while emits its body before the test, so the body runs at least once; a while loop
        // emits the body after the exit jump.
        if (!testFirst) loop.body?.let { emitExpressionInternal(it, buffer, regs) }
        val test = buffer.size
        val cond = emitExpressionInternal(loop.condition, buffer, regs)
        val exitAt = buffer.size
        buffer.write(KBCInstruction.JumpIfFalse(cond, -1))
        if (testFirst) loop.body?.let { emitExpressionInternal(it, buffer, regs) }
        // The back jump: in a while loop the test sits at start, so every pass re-tests the
        // condition.
        buffer.write(KBCInstruction.Jump(start))
        val end = buffer.size
        buffer.patch(exitAt, KBCInstruction.JumpIfFalse(cond, end))
        frame.breaks.forEach { buffer.patch(it, KBCInstruction.Jump(end)) }
        // continue goes to the test. For a do-while that is test, not start, because start would
        // rerun the body without checking the condition; for a while loop the two offsets are the
        // same.
        frame.continues.forEach { buffer.patch(it, KBCInstruction.Jump(if (loop is IrDoWhileLoop) test else start)) }
        ctx.loops.remove(loop)
        // A loop has no value, so a fresh unwritten register is returned.
        return regs.alloc()
    }

    private fun emitObject(expr: IrGetObjectValue, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        val cls = expr.symbol.owner
        // A module object is fetched with GetObject, and its vals are filled again at every fetch,
        // while its vars keep the values last written.
        if (typeTable.isKbcValueType(cls)) {
            val dst = regs.alloc().also { buffer.write(KBCInstruction.GetObject(it, typeTable.indexOf(cls))) }
            emitFieldInitializers(cls, dst, true, buffer, regs)
            return dst
        }
        // Unit is the null every register starts as.
        if (expr.type.isUnit()) return regs.alloc()
        // Any other object becomes a named call on its FqName, with no receiver and no arguments.
        return emitNamed(cls.kotlinFqName.asString(), -1, emptyList(), buffer, regs)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Calls
    // ─────────────────────────────────────────────────────────────────────────

    private fun emitCall(call: IrCall, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        // Rules are tried in a fixed order and the first that applies wins: delegated accessor,
        // Compose pattern, planned function, capability, catalog composable, catalog constructor,
        // static fold, State or view model call, value-type property, and last a named call.
        // Moving a rule changes which one claims a call that several of them match.
        val callee = call.symbol.owner
        val fq = callee.kotlinFqName.asString()
        ctx.delegates[callee]?.let { delegate -> return emitDelegatedAccessor(call, callee, registerOf(delegate), buffer, regs) }
        if (composeLowering.isComposePattern(call)) return composeLowering.emitComposePattern(call, this, buffer, regs)
        // A module suspend function takes the suspension-point path wherever it is called.
        functionIndex[callee]?.let {
            return if (callee.isSuspend) suspendBuilder.emitSuspensionPoint(call, buffer, regs) else emitPlannedCall(call, it, buffer, regs)
        }
        // A stub-annotated function is sent to emitCapabilityCall even when its FqName is not in
        // the registry.
        if (registry.hasCapability(fq) || callee.hasAnnotation(LanmerelAnnotations.LANMEREL_CAPABILITY_STUB)) {
            return emitCapabilityCall(call, buffer, regs)
        }
        catalog.findComposable(fq)?.let { return emitAdapterCall(call, it, buffer, regs) }
        if (catalog.hasConstructor(fq)) {
            // A call the constructor resolver cannot match falls through to the later rules
            // instead of failing.
            KBCConstructorResolver.resolve(call, catalog)?.let { return emitConstruct(call, it, buffer, regs) }
        }
        foldStatic(call, fq, buffer, regs)?.let { return it }
        emitStateOrViewModelCall(call, fq, buffer, regs)?.let { return it }
        emitValueTypeAccessor(call, buffer, regs)?.let { return it }
        // Only one receiver is passed. When a call has both an extension and a dispatch receiver,
        // the dispatch receiver is not emitted.
        val receiver = (call.extensionReceiver ?: call.dispatchReceiver)?.let { emitExpressionInternal(it, buffer, regs) } ?: -1
        return emitNamed(fq, receiver, valueArgumentRegisters(call, buffer, regs), buffer, regs)
    }

    private fun emitConstructorCall(call: IrConstructorCall, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        val cls = call.symbol.owner.parentAsClass
        val fq = cls.kotlinFqName.asString()
        // A module value type is built directly with NewObject; constructorArgumentRegisters also
        // binds each argument to its parameter symbol.
        if (typeTable.isKbcValueType(cls)) {
            val args = constructorArgumentRegisters(call, buffer, regs)
            return regs.alloc().also { buffer.write(KBCInstruction.NewObject(it, typeTable.indexOf(cls), args)) }
        }
        KBCConstructorResolver.resolve(call, catalog)?.let { return emitConstruct(call, it, buffer, regs) }
        foldStatic(call, fq, buffer, regs)?.let { return it }
        // The fallback is a named call on "<class FqName>.<init>", such as "a.b.C.<init>", with no
        // receiver.
        return emitNamed("$fq.<init>", -1, valueArgumentRegisters(call, buffer, regs), buffer, regs)
    }

    /** A call to a composable, linked helper, lambda of the module or view model member. */
    private fun emitPlannedCall(call: IrCall, index: Int, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        // Receivers come first, dispatch before extension, then the value arguments. This is the
        // order emitFunction binds the callee's registers in, so for a function without captures,
        // argument i lands in the register of its parameter i.
        val receivers = listOfNotNull(call.dispatchReceiver, call.extensionReceiver).map { emitExpressionInternal(it, buffer, regs) }
        val args = receivers + valueArgumentRegisters(call, buffer, regs)
        return regs.alloc().also { buffer.write(KBCInstruction.CallFunction(it, index, args)) }
    }

    private fun emitCapabilityCall(call: IrCall, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        // The resolver finds the entry by FqName or stub id and records it in the manifest.
        val entry = resolver.resolve(call) ?: throw UnresolvableCallException(call.symbol.owner.kotlinFqName.asString())
        when (entry.kind) {
            CapabilityKind.SUSPEND -> return suspendBuilder.emitSuspensionPoint(call, buffer, regs)
            CapabilityKind.COMPOSABLE -> {
                // The return value of resolveComposable is not used here.
                resolver.resolveComposable(call)
                // A capability composable writes no result register, so the fresh register
                // returned is Unit.
                buffer.write(KBCInstruction.InvokeCapabilityComposable(entry.id, encodedArguments(call, buffer, regs)))
                return regs.alloc()
            }
            CapabilityKind.SYNC, CapabilityKind.FLOW -> {
                // SYNC and FLOW calls take their arguments as registers, whereas COMPOSABLE takes
                // them as encoded KBCValues.
                val args = valueArgumentRegisters(call, buffer, regs)
                val dst = regs.alloc()
                buffer.write(
                    if (entry.kind == CapabilityKind.FLOW) KBCInstruction.InvokeCapabilityFlow(dst, entry.id, args)
                    else KBCInstruction.InvokeCapability(dst, entry.id, args)
                )
                return dst
            }
        }
    }

    /**
     * A catalog composable: each argument encoded with its parameter's type, placed at its
     * parameter's position in the adapter's order; a position no argument fills stays Default.
     */
    private fun emitAdapterCall(call: IrCall, adapter: ComposableAdapter, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        // Each consumer parameter carries its name and type FqName; a parameter whose type has no
        // class FqName gets null.
        val consumer = call.symbol.owner.valueParameters.map { ConsumerParam(it.name.asString(), it.type.classFqName?.asString()) }
        val remapper = AdapterParamRemapper.create(consumer, adapter.params)
        if (remapper.droppedParams.isNotEmpty()) droppedParams.getOrPut(adapter.fqName) { LinkedHashSet() } += remapper.droppedParams
        // The slots run up to the highest adapter sourceIndex. With sourceIndex values 0, 1 and 3
        // there are four slots, and slot 2 stays Default. With no adapter parameters, the
        // consumer's parameter count is used.
        val size = if (adapter.params.isEmpty()) consumer.size else adapter.params.maxOf { it.sourceIndex } + 1
        val args = MutableList<KBCValue>(size) { KBCValue.Default }
        consumer.forEachIndexed { i, param ->
            val target = remapper.targetIndex(i) ?: return@forEachIndexed
            // Arguments are encoded in the call's parameter order, not the adapter's, so
            // evaluation follows the call site.
            args[target] = KBCValueEncoder.encode(call.getValueArgument(i), param.typeFqName, this, bundleBuilder, buffer, regs)
        }
        // The adapter is passed to the manifest at every call site, not once per adapter.
        bundleBuilder.addAdapter(adapter.id, adapter.fqName)
        // Like a capability composable, a catalog composable writes no result register.
        buffer.write(KBCInstruction.ComposableCall(adapter.id, args))
        return regs.alloc()
    }

    private fun emitConstruct(
        expr: IrFunctionAccessExpression,
        resolved: KBCConstructorResolver.Resolved,
        buffer: KBCCodeBuffer,
        regs: RegisterAllocator,
    ): Int {
        // Arguments are encoded by their parameter types, and the signature goes into the
        // constructor manifest before the Construct instruction is written.
        val args = encodedArguments(expr, buffer, regs)
        bundleBuilder.addConstructor(resolved.signature.id, resolved.fqName)
        return regs.alloc().also { buffer.write(KBCInstruction.Construct(it, resolved.signature.id, args)) }
    }

    /**
     * Compose tokens, Modifier chains and the callables folded at compile time (colours, icons,
     * fonts, resources, `Arrangement.spacedBy`) become constants through [KBCValueEncoder]; one
     * that does not fold comes back here and is emitted as a named call.
     */
    private fun foldStatic(expr: IrExpression, fq: String, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int? {
        // A Modifier chain is an entry of the modifier table wherever it is held.
        val modifier = expr.type.classFqName?.asString() == MODIFIER_FQ
        // Returns null so that emitCall or emitConstructorCall go on to their later rules. It does
        // so when the expression is the one already being folded (the encoder handed it back), or
        // when nothing marks it as foldable: a Modifier-typed value, a token the registry allows,
        // or an entry of FOLDED_CALLABLES.
        if (expr === folding || !(modifier || ComposeTokenRegistry.isAllowed(fq) || fq in FOLDED_CALLABLES)) return null
        // folding is saved and restored rather than cleared, so after a nested fold (an argument
        // of a folded call) the outer call is still recognised when it comes back.
        val saved = folding
        folding = expr
        try {
            return load(KBCValueEncoder.encode(expr, expr.type.classFqName?.asString(), this, bundleBuilder, buffer, regs), buffer, regs)
        } finally {
            folding = saved
        }
    }

    /** State and StateFlow members, `lanmerelViewModel<T>()`, `viewModelScope` and `launch`. */
    private fun emitStateOrViewModelCall(call: IrCall, fq: String, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int? {
        val receiver = call.extensionReceiver ?: call.dispatchReceiver
        // dst is allocated lazily, so branches that return something else (asStateFlow, or no
        // match) allocate nothing. For update and the state setter, dst is first touched by the
        // final return, so the register returned is fresh and unwritten.
        val dst by lazy { regs.alloc() }
        when {
            fq == StdlibBridgeFqNames.MUTABLE_STATE_FLOW ->
                buffer.write(KBCInstruction.NewStateFlow(dst, emitExpressionInternal(call.getValueArgument(0)!!, buffer, regs)))
            // A read-only view of the same flow.
            fq == StdlibBridgeFqNames.AS_STATE_FLOW -> return emitExpressionInternal(receiver!!, buffer, regs)
            fq == StdlibBridgeFqNames.UPDATE -> {
                val state = emitExpressionInternal(receiver!!, buffer, regs)
                buffer.write(KBCInstruction.StateUpdate(state, lambdaValue(call.getValueArgument(0), buffer, regs)))
            }
            fq == LANMEREL_VIEW_MODEL_FQ -> {
                val cls = call.getTypeArgument(0)?.getClass()
                // The class given as the type argument must have been passed to
                // reserveViewModelDescriptors.
                val index = viewModelIndex[cls] ?: throw KBCEmissionException("lanmerelViewModel of a class that is not a @LanmerelViewModel: ${cls?.kotlinFqName}")
                buffer.write(KBCInstruction.GetViewModel(dst, index))
            }
            fq == VIEW_MODEL_SCOPE_FQ -> buffer.write(KBCInstruction.ViewModelScope(dst, emitExpressionInternal(receiver!!, buffer, regs)))
            fq == LAUNCH_FQ -> {
                val scope = emitExpressionInternal(receiver!!, buffer, regs)
                // The block is the last value argument; any other arguments of launch are not
                // emitted.
                buffer.write(KBCInstruction.Launch(dst, scope, lambdaValue(call.getValueArgument(call.valueArgumentsCount - 1), buffer, regs)))
            }
            fq == ComposeIrLowering.FQ_ON_DISPOSE ->
                buffer.write(KBCInstruction.OnDispose(dst, lambdaValue(call.getValueArgument(0), buffer, regs)))
            // Getter and setter calls are told apart by the accessor's special name at the end of
            // the FqName.
            isStateMember(fq) && fq.endsWith(".<get-value>") ->
                buffer.write(KBCInstruction.StateGet(dst, emitExpressionInternal(receiver!!, buffer, regs)))
            isStateMember(fq) && fq.endsWith(".<set-value>") -> {
                val state = emitExpressionInternal(receiver!!, buffer, regs)
                buffer.write(KBCInstruction.StateSet(state, emitExpressionInternal(call.getValueArgument(0)!!, buffer, regs)))
            }
            else -> return null
        }
        return dst
    }

    /**
     * Matches members of State, MutableState and the bridge's StateFlow members by FqName.
     */
    private fun isStateMember(fq: String): Boolean =
        fq.startsWith("androidx.compose.runtime.State.") || fq.startsWith("androidx.compose.runtime.MutableState.") ||
            StdlibBridgeFqNames.isStateFlowMember(fq)

    /** `var x by remember { mutableStateOf(…) }`: the accessors read and write the delegate's state. */
    private fun emitDelegatedAccessor(
        call: IrCall,
        accessor: IrSimpleFunction,
        delegate: Int,
        buffer: KBCCodeBuffer,
        regs: RegisterAllocator,
    ): Int {
        // A getter has no value parameter, while a setter's only argument is the new value.
        if (accessor.valueParameters.isEmpty()) {
            return regs.alloc().also { buffer.write(KBCInstruction.StateGet(it, delegate)) }
        }
        // The setter returns a fresh unwritten register, matching a Unit assignment.
        buffer.write(KBCInstruction.StateSet(delegate, emitExpressionInternal(call.getValueArgument(0)!!, buffer, regs)))
        return regs.alloc()
    }

    /** Property access on a module value type or view model, by field ordinal. */
    private fun emitValueTypeAccessor(call: IrCall, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int? {
        val accessor = call.symbol.owner
        // Every check returns null before anything is written, so a call this declines leaves the
        // buffer untouched for the fallback named call.
        val property = accessor.correspondingPropertySymbol?.owner ?: return null
        val cls = accessor.parent as? IrClass ?: return null
        if (!typeTable.isKbcValueType(cls)) return null
        // A property without an ordinal in the type table falls through to the named call.
        val ordinal = typeTable.ordinalOf(cls, property.name.asString()) ?: return null
        val receiver = emitExpressionInternal(call.dispatchReceiver ?: return null, buffer, regs)
        // Getter and setter are told apart by identity with the property's getter; any other
        // accessor is treated as a setter taking one argument.
        if (accessor == property.getter) {
            return regs.alloc().also { buffer.write(KBCInstruction.GetField(it, receiver, ordinal)) }
        }
        buffer.write(KBCInstruction.SetField(receiver, ordinal, emitExpressionInternal(call.getValueArgument(0)!!, buffer, regs)))
        return regs.alloc()
    }

    /**
     * A receiver of -1 means the call has none. The FqName is interned, so each distinct name is
     * stored once in the string pool.
     */
    private fun emitNamed(fq: String, receiver: Int, args: List<Int>, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int =
        regs.alloc().also { buffer.write(KBCInstruction.CallNamed(it, bundleBuilder.intern(fq), receiver, args)) }

    // ─────────────────────────────────────────────────────────────────────────
    // Compose patterns (dispatched by ComposeIrLowering)
    // ─────────────────────────────────────────────────────────────────────────

    fun emitRemember(call: IrCall, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        // Every argument but the last is a key; the last argument is the calculation block.
        val keys = keyRegisters(call, buffer, regs)
        val calculation = lambdaValue(call.getValueArgument(call.valueArgumentsCount - 1), buffer, regs)
        return regs.alloc().also { buffer.write(KBCInstruction.Remember(it, keys, calculation)) }
    }

    fun emitMutableStateOf(call: IrCall, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        // Only the first argument, the initial value, is emitted; any further argument of
        // mutableStateOf is not.
        val initial = emitExpressionInternal(call.getValueArgument(0)!!, buffer, regs)
        return regs.alloc().also { buffer.write(KBCInstruction.MutableStateOf(it, initial)) }
    }

    fun emitDerivedStateOf(call: IrCall, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        // Only the last argument, the calculation, is passed on; any earlier argument is not
        // emitted.
        val calculation = lambdaValue(call.getValueArgument(call.valueArgumentsCount - 1), buffer, regs)
        return regs.alloc().also { buffer.write(KBCInstruction.DerivedStateOf(it, calculation)) }
    }

    fun emitLaunchedEffect(call: IrCall, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        val keys = keyRegisters(call, buffer, regs)
        buffer.write(KBCInstruction.LaunchedEffect(keys, lambdaValue(call.getValueArgument(call.valueArgumentsCount - 1), buffer, regs)))
        // Effects have no value, so LaunchedEffect, SideEffect and DisposableEffect each return a
        // fresh unwritten register.
        return regs.alloc()
    }

    fun emitSideEffect(call: IrCall, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        buffer.write(KBCInstruction.SideEffect(lambdaValue(call.getValueArgument(0), buffer, regs)))
        return regs.alloc()
    }

    fun emitDisposableEffect(call: IrCall, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        val keys = keyRegisters(call, buffer, regs)
        buffer.write(KBCInstruction.DisposableEffect(keys, lambdaValue(call.getValueArgument(call.valueArgumentsCount - 1), buffer, regs)))
        return regs.alloc()
    }

    fun emitCollectAsState(call: IrCall, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        val flow = emitExpressionInternal(call.extensionReceiver!!, buffer, regs)
        // Only the Flow overload takes an initial value; a StateFlow starts from its own.
        val initialIndex = call.symbol.owner.valueParameters.indexOfFirst { it.name.asString() == "initial" }
        // -1 means there is no initial value: either the overload has no `initial` parameter or
        // the argument was not given.
        val initial = if (initialIndex < 0) -1 else call.getValueArgument(initialIndex)?.let { emitExpressionInternal(it, buffer, regs) } ?: -1
        return regs.alloc().also { buffer.write(KBCInstruction.CollectAsState(it, flow, initial)) }
    }

    /** The registers of every argument before the last (the block): an effect's or remember's keys. */
    private fun keyRegisters(call: IrCall, buffer: KBCCodeBuffer, regs: RegisterAllocator): List<Int> =
        (0 until call.valueArgumentsCount - 1).flatMap { i ->
            when (val arg = call.getValueArgument(i)) {
                // An omitted key argument adds nothing. A vararg of keys is flattened, so
                // `remember(a, b) { … }` gives two key registers.
                null -> emptyList()
                is IrVararg -> arg.elements.map { emitExpressionInternal(it as IrExpression, buffer, regs) }
                else -> listOf(emitExpressionInternal(arg, buffer, regs))
            }
        }

    // ─────────────────────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────────────────────

    private fun lambdaValue(expr: IrExpression?, buffer: KBCCodeBuffer, regs: RegisterAllocator): KBCValue =
        KBCValueEncoder.encode(expr, null, this, bundleBuilder, buffer, regs)

    /** Each value argument's register; an argument not given is Default. */
    private fun valueArgumentRegisters(call: IrFunctionAccessExpression, buffer: KBCCodeBuffer, regs: RegisterAllocator): List<Int> =
        (0 until call.valueArgumentsCount).map { i ->
            call.getValueArgument(i)?.let { emitExpressionInternal(it, buffer, regs) } ?: load(KBCValue.Default, buffer, regs)
        }

    /**
     * Each constructor argument's register, an argument not given taking its parameter's default.
     * Each is bound to its parameter, so a later default or a property initialiser can read it.
     */
    private fun constructorArgumentRegisters(call: IrFunctionAccessExpression, buffer: KBCCodeBuffer, regs: RegisterAllocator): List<Int> =
        call.symbol.owner.valueParameters.mapIndexed { i, param ->
            val arg = call.getValueArgument(i) ?: param.defaultValue?.expression
            (arg?.let { emitExpressionInternal(it, buffer, regs) } ?: load(KBCValue.Default, buffer, regs)).also { bindLocal(param.symbol, it) }
        }

    /** Each value argument encoded as its parameter's type receives it. */
    private fun encodedArguments(call: IrFunctionAccessExpression, buffer: KBCCodeBuffer, regs: RegisterAllocator): List<KBCValue> {
        val params = call.symbol.owner.valueParameters
        return params.indices.map { i ->
            KBCValueEncoder.encode(call.getValueArgument(i), params[i].type.classFqName?.asString(), this, bundleBuilder, buffer, regs)
        }
    }

    private fun load(value: KBCValue, buffer: KBCCodeBuffer, regs: RegisterAllocator): Int {
        // A value the encoder already placed in a register is used as is, with no instruction. Any
        // other constant gets a LoadConst into a fresh register.
        if (value is KBCValue.Register) return value.register
        return regs.alloc().also { buffer.write(KBCInstruction.LoadConst(it, value)) }
    }

    private fun constValue(expr: IrConst): KBCValue = when (val v = expr.value) {
        // Doubles are narrowed to Float and Longs are truncated by toInt, so 3_000_000_000L
        // becomes -1_294_967_296. A Char is stored as its code, so 'A' becomes 65.
        null -> KBCValue.Null
        is String -> KBCValue.StringLiteral(bundleBuilder.intern(v))
        is Boolean -> KBCValue.Bool(v)
        is Float -> KBCValue.FloatVal(v)
        is Double -> KBCValue.FloatVal(v.toFloat())
        is Char -> KBCValue.IntVal(v.code)
        is Number -> KBCValue.IntVal(v.toInt())
        else -> throw KBCEmissionException("Unsupported constant $v in ${ctx.name}")
    }

    private fun registerOf(symbol: IrValueSymbol): Int =
        ctx.bindings[symbol] ?: throw KBCEmissionException("No register for '${symbol.owner.name}' in ${ctx.name}")

    private fun fieldOrdinal(cls: IrClass, name: String): Int =
        typeTable.ordinalOf(cls, name) ?: throw KBCEmissionException("${cls.kotlinFqName} has no field '$name'")

    /**
     * FqNames are written as kotlinFqName renders them; a property getter appears as <get-name>,
     * as in the viewModelScope entry.
     */
    private companion object {
        const val LANMEREL_VIEW_MODEL_FQ = "dev.lanmerel.runtime.compose.lanmerelViewModel"
        const val VIEW_MODEL_SCOPE_FQ = "androidx.lifecycle.<get-viewModelScope>"
        const val LAUNCH_FQ = "kotlinx.coroutines.launch"
        const val MODIFIER_FQ = "androidx.compose.ui.Modifier"

        /** The type operators that test the value's type: `is`, `!is` and `as?`. */
        val CHECKED_OPERATORS = setOf(IrTypeOperator.INSTANCEOF, IrTypeOperator.NOT_INSTANCEOF, IrTypeOperator.SAFE_CAST)

        /** The callables [KBCValueEncoder] folds besides the token registry's. */
        val FOLDED_CALLABLES = setOf(
            "androidx.compose.ui.graphics.Color",
            "androidx.compose.ui.text.font.Font",
            "androidx.compose.ui.text.font.FontFamily",
            "androidx.compose.ui.res.painterResource",
            "androidx.compose.foundation.layout.Arrangement.spacedBy",
        )
    }
}
