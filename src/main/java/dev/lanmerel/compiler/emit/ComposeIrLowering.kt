package dev.lanmerel.compiler.emit

import dev.lanmerel.bytecode.KBCCodeBuffer
import dev.lanmerel.bytecode.RegisterAllocator
import dev.lanmerel.compiler.registry.LoadedCapabilityRegistry

import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.util.kotlinFqName

/**
 * Emits Compose pattern opcodes from IR-level [org.jetbrains.kotlin.ir.expressions.IrCall]
 * nodes matching known Compose entry points.
 *
 * **Pattern detection** — a [IrCall] is a recognized Compose pattern when its
 * [org.jetbrains.kotlin.ir.declarations.IrSimpleFunction] `kotlinFqName` matches one of
 * the known Compose entry points:
 *
 * | FQ name                                                        | Check |
 * |----------------------------------------------------------------|-------|
 * | `androidx.compose.runtime.remember`                            | exact |
 * | `androidx.compose.runtime.mutableStateOf`                      | exact |
 * | `androidx.compose.runtime.derivedStateOf`                      | exact |
 * | `androidx.compose.runtime.LaunchedEffect`                      | exact |
 * | `androidx.compose.runtime.SideEffect`                          | exact |
 * | `androidx.compose.runtime.DisposableEffect`                    | exact |
 * | `androidx.compose.runtime.collectAsState`                      | exact |
 *
 * Each recognized pattern is lowered by the matching [KBCEmitter] method.
 */
public class ComposeIrLowering(
    private val registry: LoadedCapabilityRegistry,
) {

    /**
     * The constants below are compared against `kotlinFqName`, which holds no receiver type, so
     * `collectAsState` is matched by its package-level name only.
     */
    public companion object {
        private const val FQ_REMEMBER =
            "androidx.compose.runtime.remember"
        private const val FQ_MUTABLE_STATE_OF =
            "androidx.compose.runtime.mutableStateOf"
        private const val FQ_DERIVED_STATE_OF =
            "androidx.compose.runtime.derivedStateOf"
        private const val FQ_LAUNCHED_EFFECT =
            "androidx.compose.runtime.LaunchedEffect"
        private const val FQ_SIDE_EFFECT =
            "androidx.compose.runtime.SideEffect"
        private const val FQ_DISPOSABLE_EFFECT =
            "androidx.compose.runtime.DisposableEffect"
        /**
         * Public and absent from the pattern set: `onDispose` is only meaningful inside a
         * DisposableEffect body, so it is not dispatched here as a standalone pattern.
         */
        public const val FQ_ON_DISPOSE: String =
            "androidx.compose.runtime.DisposableEffectScope.onDispose"
        private const val FQ_COLLECT_AS_STATE =
            "androidx.compose.runtime.collectAsState"

        /** Kotlin FQ names of the Compose runtime entry points handled by [emitComposePattern]. */
        internal val COMPOSE_PATTERN_FQ_NAMES: Set<String> = setOf(
            FQ_REMEMBER,
            FQ_MUTABLE_STATE_OF,
            FQ_DERIVED_STATE_OF,
            FQ_LAUNCHED_EFFECT,
            FQ_SIDE_EFFECT,
            FQ_DISPOSABLE_EFFECT,
            FQ_COLLECT_AS_STATE,
        )
    }

    /**
     * Returns `true` when [call]'s `kotlinFqName` matches one of the known
     * Compose pattern names and [emitComposePattern] can lower it.
     *
     * This is a cheap FQ-name-only check.
     */
    public fun isComposePattern(call: IrCall): Boolean =
        call.symbol.owner.kotlinFqName.asString() in COMPOSE_PATTERN_FQ_NAMES

    /** Dispatches [call] to the matching [KBCEmitter] lowering and returns its result. */
    public fun emitComposePattern(
        call: IrCall,
        emitter: KBCEmitter,
        buffer: KBCCodeBuffer,
        regs: RegisterAllocator,
    ): Int {
        // Recomputed rather than passed in, so this method can be called directly; a name outside
        // the set reaches the throwing branch below.
        val fqName = call.symbol.owner.kotlinFqName.asString()

        // Each branch must stay in step with COMPOSE_PATTERN_FQ_NAMES; a name added to the set
        // without a branch makes isComposePattern accept calls that then throw here.
        return when (fqName) {
            FQ_REMEMBER -> emitter.emitRemember(call, buffer, regs)
            FQ_MUTABLE_STATE_OF -> emitter.emitMutableStateOf(call, buffer, regs)
            FQ_DERIVED_STATE_OF -> emitter.emitDerivedStateOf(call, buffer, regs)
            FQ_LAUNCHED_EFFECT -> emitter.emitLaunchedEffect(call, buffer, regs)
            FQ_SIDE_EFFECT -> emitter.emitSideEffect(call, buffer, regs)
            FQ_DISPOSABLE_EFFECT -> emitter.emitDisposableEffect(call, buffer, regs)
            FQ_COLLECT_AS_STATE -> emitter.emitCollectAsState(call, buffer, regs)
            else -> throw KBCEmissionException(
                "Unhandled compose pattern: ${call.symbol.owner.kotlinFqName}",
            )
        }
    }

}
