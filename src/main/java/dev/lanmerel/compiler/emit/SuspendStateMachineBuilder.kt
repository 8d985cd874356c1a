package dev.lanmerel.compiler.emit

import dev.lanmerel.bytecode.KBCCodeBuffer
import dev.lanmerel.bytecode.KBCInstruction
import dev.lanmerel.bytecode.RegisterAllocator
import dev.lanmerel.compiler.registry.CapabilityEntry
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.declarations.IrVariable
import org.jetbrains.kotlin.ir.expressions.IrBlockBody
import org.jetbrains.kotlin.ir.expressions.IrBody
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.util.kotlinFqName

// ============================================================
// Lowering for suspend functions.
//
//   Each suspend capability call is emitted as an
//   `InvokeCapabilitySuspend + SuspendPoint + ResumeValue` sequence.
// ============================================================

class SuspendStateMachineBuilder(
    private val emitter: KBCEmitter,
    private val pluginContext: IrPluginContext
) {
    /**
     * Emits a suspend function body as KBC with suspension points.
     *
     * For each suspend call in the function body:
     *   1. Evaluate input registers
     *   2. InvokeCapabilitySuspend
     *   3. SuspendPoint
     *   4. ResumeValue
     */
    fun emitSuspendFunction(
        fn: IrSimpleFunction,
        buffer: KBCCodeBuffer,
        regs: RegisterAllocator
    ) {
        // Calling this on a non-suspend function fails fast with IllegalArgumentException instead
        // of emitting suspension opcodes into ordinary code.
        require(fn.isSuspend) { "SuspendStateMachineBuilder requires a suspend function" }
        // A function without a body emits nothing and returns normally.
        val body = fn.body ?: return
        emitSuspendBody(body, buffer, regs)
    }

    private fun emitSuspendBody(body: IrBody, buffer: KBCCodeBuffer, regs: RegisterAllocator) {
        // Only block bodies are walked; an expression body throws, so every suspend call must
        // appear as a top-level statement to be lowered.
        when (body) {
            is IrBlockBody -> for (stmt in body.statements) emitSuspendStatement(stmt, buffer, regs)
            else -> throw KBCEmissionException("Unsupported suspend body type: ${body::class.simpleName}")
        }
    }

    private fun emitSuspendStatement(
        stmt: IrStatement,
        buffer: KBCCodeBuffer,
        regs: RegisterAllocator
    ) {
        when (stmt) {
            // `val result = someSuspendCall(...)`
            is IrVariable -> {
                // Only a direct call initializer is lowered here; a suspend call nested inside a
                // larger initializer expression goes to the ordinary emitter.
                val initCall = stmt.initializer as? IrCall
                if (initCall != null && isSuspendCall(initCall)) {
                    val resultReg = emitSuspensionPoint(initCall, buffer, regs)
                    // The local is bound to the register that ResumeValue fills, so later reads
                    // see the resumed result rather than anything written before suspension.
                    emitter.bindLocal(stmt.symbol, resultReg)
                } else {
                    emitter.emitStatementInternal(stmt, buffer, regs)
                }
            }
            // Bare suspend call
            is IrCall -> if (isSuspendCall(stmt)) {
                // The result register is still allocated but discarded, since a bare call has no
                // variable to bind.
                emitSuspensionPoint(stmt, buffer, regs)
            } else {
                emitter.emitStatementInternal(stmt, buffer, regs)
            }
            else -> emitter.emitStatementInternal(stmt, buffer, regs)
        }
    }

    /**
     * Emits one suspension point:
     *   InvokeCapabilitySuspend → SuspendPoint → ResumeValue
     *
     * Returns the register that will hold the capability result after resume.
     */
    internal fun emitSuspensionPoint(
        call: IrCall,
        buffer: KBCCodeBuffer,
        regs: RegisterAllocator
    ): Int {
        // Only registry capabilities can suspend here; a suspend call that the resolver cannot map
        // throws instead of being emitted as a plain call.
        val entry = emitter.resolver.resolve(call)
            ?: throw KBCEmissionException(
                "Suspend call to non-capability: ${call.symbol.owner.kotlinFqName}. " +
                "KBC-to-KBC suspend calls are not yet supported."
            )

        // Evaluate arguments
        val argRegs = mutableListOf<Int>()
        for (i in 0 until call.valueArgumentsCount) {
            // Omitted arguments are skipped, so argRegs can be shorter than valueArgumentsCount
            // and positions may shift.
            val argExpr = call.getValueArgument(i) ?: continue
            argRegs += emitter.emitExpressionInternal(argExpr, buffer, regs)
        }

        // Allocate destination for suspended result
        val dst = regs.alloc()
        // The arguments are all evaluated before the destination is allocated, so dst never
        // aliases an argument register.
        buffer.write(KBCInstruction.InvokeCapabilitySuspend(dst, entry.id, argRegs))

        // Record a continuation point at the offset right after the SuspendPoint
        val contId = emitter.nextSuspendPointId()
        buffer.write(KBCInstruction.SuspendPoint(contId))
        // Recorded after SuspendPoint is written, so the offset is that of the ResumeValue below,
        // where execution continues on resume.
        emitter.recordContinuationPoint(contId, buffer.size)

        // On resume, the result is placed into dst
        buffer.write(KBCInstruction.ResumeValue(dst))

        return dst
    }

    private fun isSuspendCall(call: IrCall): Boolean {
        return call.symbol.owner.isSuspend
    }
}
