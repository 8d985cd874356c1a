package dev.lanmerel.bytecode

/**
 * The KBC instruction set. Operands named `dst`, `src` or ending in `Reg`/`Regs` are registers;
 * `target` and continuation offsets are instruction offsets in the same function; a receiver
 * register of -1 means none, and a [Return] of -1 returns Unit. [opcode] is the instruction's
 * code in the `.ktx` file.
 */
sealed class KBCInstruction(val opcode: Int) {
    // ── Values and flow ──────────────────────────────────────────────────
    data class LoadConst(val dst: Int, val value: KBCValue) : KBCInstruction(0x01)
    /**
     * Opcodes are stored in `.ktx` files, so changing one makes existing bundles decode as other
     * instructions.
     */
    data class Move(val dst: Int, val src: Int) : KBCInstruction(0x02)
    /**
     * Jump targets are offsets within the same function's instruction list.
     */
    data class Jump(val target: Int) : KBCInstruction(0x03)
    /**
     * When the condition is true, execution falls through to the next instruction.
     */
    data class JumpIfFalse(val cond: Int, val target: Int) : KBCInstruction(0x04)
    /** Skips a parameter's default value expression when the caller passed the argument. */
    data class JumpIfNotDefault(val src: Int, val target: Int) : KBCInstruction(0x05)
    data class Return(val src: Int) : KBCInstruction(0x06)
    data class Throw(val src: Int) : KBCInstruction(0x07)
    /** String template: the parts' string forms joined. */
    data class Concat(val dst: Int, val partRegs: List<Int>) : KBCInstruction(0x08)
    /** `is`: whether [src] is an instance of the type named by string [typeNameIndex]. */
    data class TypeCheck(val dst: Int, val src: Int, val typeNameIndex: Int) : KBCInstruction(0x09)

    // ── Calls ────────────────────────────────────────────────────────────
    /** A call to another function of the bundle. */
    data class CallFunction(val dst: Int, val functionIndex: Int, val argRegs: List<Int>) : KBCInstruction(0x10)
    /** A call the host performs by FqName (string [nameIndex]): built-ins, operators, stdlib. */
    data class CallNamed(val dst: Int, val nameIndex: Int, val receiverReg: Int, val argRegs: List<Int>) : KBCInstruction(0x11)
    data class InvokeCapability(val dst: Int, val capabilityId: Short, val argRegs: List<Int>) : KBCInstruction(0x12)
    /**
     * The Flow and Suspend variants carry the same operands as InvokeCapability and are written
     * alike. Only the opcode differs.
     */
    data class InvokeCapabilityFlow(val dst: Int, val capabilityId: Short, val argRegs: List<Int>) : KBCInstruction(0x13)
    data class InvokeCapabilitySuspend(val dst: Int, val capabilityId: Short, val argRegs: List<Int>) : KBCInstruction(0x14)
    /** The function suspends here; it resumes at the offset its continuation table gives for [id]. */
    data class SuspendPoint(val id: Int) : KBCInstruction(0x15)
    /** On resume, the suspended call's result lands in [dst]. */
    data class ResumeValue(val dst: Int) : KBCInstruction(0x16)
    /**
     * This instruction has no destination register, so it yields no value to the function.
     */
    data class InvokeCapabilityComposable(val capabilityId: Short, val args: List<KBCValue>) : KBCInstruction(0x17)
    /** A catalog composable; [args] are in the adapter's parameter order. */
    data class ComposableCall(val adapterId: Short, val args: List<KBCValue>) : KBCInstruction(0x20)
    /** A catalog constructor or factory. */
    data class Construct(val dst: Int, val constructorId: Short, val args: List<KBCValue>) : KBCInstruction(0x21)

    // ── Module value types ───────────────────────────────────────────────
    data class NewObject(val dst: Int, val typeIndex: Int, val argRegs: List<Int>) : KBCInstruction(0x22)
    /**
     * The field is addressed by ordinal, not by name.
     */
    data class GetField(val dst: Int, val objectReg: Int, val ordinal: Int) : KBCInstruction(0x23)
    data class SetField(val objectReg: Int, val ordinal: Int, val src: Int) : KBCInstruction(0x24)
    /**
     * The type index refers to the bundle's type pool.
     */
    data class GetObject(val dst: Int, val typeIndex: Int) : KBCInstruction(0x25)
    data class GetEnumEntry(val dst: Int, val typeIndex: Int, val nameIndex: Int) : KBCInstruction(0x26)

    // ── Compose state and effects ────────────────────────────────────────
    /** Runs [calculation] on first composition (or when a key changes) and keeps its result. */
    data class Remember(val dst: Int, val keyRegs: List<Int>, val calculation: KBCValue) : KBCInstruction(0x30)
    /**
     * initial is a register holding the start value, not a constant.
     */
    data class MutableStateOf(val dst: Int, val initial: Int) : KBCInstruction(0x31)
    data class DerivedStateOf(val dst: Int, val calculation: KBCValue) : KBCInstruction(0x32)
    /**
     * Neither this nor SideEffect or DisposableEffect has a destination register.
     */
    data class LaunchedEffect(val keyRegs: List<Int>, val block: KBCValue) : KBCInstruction(0x33)
    data class SideEffect(val effect: KBCValue) : KBCInstruction(0x34)
    data class DisposableEffect(val keyRegs: List<Int>, val effect: KBCValue) : KBCInstruction(0x35)
    /**
     * The dispose handle lands in dst.
     */
    data class OnDispose(val dst: Int, val block: KBCValue) : KBCInstruction(0x36)
    /** [initial] is -1 for a StateFlow, whose current value is the initial one. */
    data class CollectAsState(val dst: Int, val flowReg: Int, val initial: Int) : KBCInstruction(0x37)
    /** Reads `.value` of a State, MutableState or StateFlow. */
    data class StateGet(val dst: Int, val stateReg: Int) : KBCInstruction(0x38)
    /** Writes `.value` of a MutableState or MutableStateFlow. */
    data class StateSet(val stateReg: Int, val src: Int) : KBCInstruction(0x39)
    /**
     * The start value is read from register initial.
     */
    data class NewStateFlow(val dst: Int, val initial: Int) : KBCInstruction(0x3A)
    /** `MutableStateFlow.update`: sets the value to [function] applied to it. */
    data class StateUpdate(val stateReg: Int, val function: KBCValue) : KBCInstruction(0x3B)

    // ── View models ──────────────────────────────────────────────────────
    /** `lanmerelViewModel<T>()`: the instance of the bundle's view model [viewModelIndex]. */
    data class GetViewModel(val dst: Int, val viewModelIndex: Int) : KBCInstruction(0x40)
    /** `viewModelScope` of the view model in [viewModelReg]. */
    data class ViewModelScope(val dst: Int, val viewModelReg: Int) : KBCInstruction(0x41)
    /** `launch { }` in the scope held in [scopeReg]. */
    data class Launch(val dst: Int, val scopeReg: Int, val block: KBCValue) : KBCInstruction(0x42)
}
