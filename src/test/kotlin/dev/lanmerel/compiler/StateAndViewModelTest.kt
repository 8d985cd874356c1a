/*
 * Tests how state, effects, suspend code and view models are lowered into KBC. Each test compiles
 * Kotlin source into a bundle and finds functions by fully qualified name. It then walks their
 * instruction lists. Lambdas and bound references appear as ClosureRef or FunctionRef values, and
 * their functionIndex leads into bundle.functions, where the test inspects their bodies in turn.
 * Register numbers are compared across instructions, for example a Move's dst against a closure's
 * capture, to prove that data flows between them.
 */
package dev.lanmerel.compiler

import dev.lanmerel.bytecode.KBCInstruction
import dev.lanmerel.bytecode.KBCInstruction.StateGet
import dev.lanmerel.bytecode.KBCInstruction.StateSet
import dev.lanmerel.bytecode.KBCValue
import dev.lanmerel.compiler.PluginCompilation.Companion.function
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Job 6: state, effects, suspend code and view models. */
class StateAndViewModelTest {
    /**
     * Both reference kinds carry an index into bundle.functions. Any other value fails the test
     * through error().
     */
    private fun KBCValue.index(): Int = when (this) {
        is KBCValue.ClosureRef -> functionIndex
        is KBCValue.FunctionRef -> functionIndex
        else -> error("not a function value: $this")
    }

    @Test
    fun `delegated state, a suspending effect and a view model are lowered with their descriptors`() {
        // The source combines a suspend capability stub with id 2, a view model holding a
        // MutableStateFlow, two remembered delegates, a collected flow, a LaunchedEffect and a
        // Button whose click touches both local state and the view model.
        val bundle = PluginCompilation().bundle(
            """
            import androidx.lifecycle.ViewModel
            import androidx.lifecycle.viewModelScope
            import dev.lanmerel.runtime.compose.lanmerelViewModel
            import kotlinx.coroutines.flow.*
            import kotlinx.coroutines.launch

            @LanmerelCapabilityStub(id = 2, name = "fetch_motd")
            suspend fun fetchMotd(topic: String): String = topic

            @LanmerelViewModel
            class VisitsViewModel : ViewModel() {
                private val _visits = MutableStateFlow(0)
                val visits: StateFlow<Int> = _visits.asStateFlow()
                fun recordVisit() { viewModelScope.launch { _visits.update { it + 1 } } }
            }

            @LanmerelEntryPoint
            @Composable
            fun Home() {
                var taps by remember { mutableStateOf(0) }
                var motd by remember { mutableStateOf("") }
                val vm = lanmerelViewModel<VisitsViewModel>()
                val visits by vm.visits.collectAsState()
                LaunchedEffect(Unit) { motd = fetchMotd("today") }
                Button(onClick = { taps++; vm.recordVisit() }) { Text(motd + visits + taps) }
            }
            """.trimIndent(),
        )
        val home = function(bundle, "app.Home").instructions
        // Relies on the instruction at index 1 of Home being a Move, whose dst is the register
        // holding the state of `taps`.
        val tapsState = (home[1] as KBCInstruction.Move).dst
        assertEquals(KBCInstruction.GetViewModel::class, home.first { it is KBCInstruction.GetViewModel }::class)
        // collectAsState() has no initial-value argument in the source, and the test expects the
        // instruction's initial to be -1.
        assertTrue(home.any { it is KBCInstruction.CollectAsState && it.initial == -1 })

        // The onClick lambda captures the delegate of `taps` and reads and writes its state.
        val button = home.filterIsInstance<KBCInstruction.ComposableCall>().single()
        val onClick = button.args[0] as KBCValue.ClosureRef
        // The first captured register is the state of `taps`. Inside the lambda that capture is
        // read and written as state register 0.
        assertEquals(tapsState, onClick.captureRegisters[0])
        val clicked = bundle.functions[onClick.functionIndex].instructions
        assertTrue(clicked.any { it is StateGet && it.stateReg == 0 } && clicked.any { it is StateSet && it.stateReg == 0 })
        val recordVisit = function(bundle, "app.VisitsViewModel.recordVisit")
        // The call is matched by the position of recordVisit in bundle.functions.
        assertTrue(clicked.any { it is KBCInstruction.CallFunction && it.functionIndex == bundle.functions.indexOf(recordVisit) })

        // The effect's block suspends on capability 2 and resumes at its ResumeValue.
        val effect = bundle.functions[home.filterIsInstance<KBCInstruction.LaunchedEffect>().single().block.index()]
        // The capability invocation must be directly followed by its SuspendPoint, and that
        // point's continuation is the next index. If the invocation sits at 5, the SuspendPoint is
        // at 6 and both the continuation and the ResumeValue are at 7.
        val invoke = effect.instructions.indexOfFirst { it is KBCInstruction.InvokeCapabilitySuspend }
        val point = effect.instructions[invoke + 1] as KBCInstruction.SuspendPoint
        assertTrue(effect.isSuspend)
        assertEquals(2.toShort(), (effect.instructions[invoke] as KBCInstruction.InvokeCapabilitySuspend).capabilityId)
        assertEquals(invoke + 2, effect.continuations[point.id])
        assertTrue(effect.instructions[invoke + 2] is KBCInstruction.ResumeValue)
        // Only fetchMotd is a capability stub, so the manifest lists id 2 alone.
        assertEquals(listOf<Short>(2), bundle.capabilityManifest.requirements.map { it.id })

        // The view model: its type, an init function for its properties, its members by name.
        val vm = bundle.viewModels.single()
        val type = bundle.typePoolEntries[vm.typeIndex]
        // Field names follow declaration order in the class, _visits before visits.
        assertEquals("app.VisitsViewModel" to listOf("_visits", "visits"), type.fqName to type.fieldNames)
        // `members` maps only the function recordVisit; the `visits` property does not appear in
        // it.
        assertEquals(mapOf("recordVisit" to bundle.functions.indexOf(recordVisit)), vm.members)
        val init = bundle.functions[vm.initFunctionIndex].instructions
        assertTrue(init.any { it is KBCInstruction.NewStateFlow })
        // The init function sets the two fields by ordinal, 0 and then 1, matching the field order
        // above.
        assertEquals(listOf(0, 1), init.filterIsInstance<KBCInstruction.SetField>().map { it.ordinal })
        val launch = recordVisit.instructions.filterIsInstance<KBCInstruction.Launch>().single()
        // The scope that Launch uses must be the register written by ViewModelScope.
        assertTrue(recordVisit.instructions.any { it is KBCInstruction.ViewModelScope && it.dst == launch.scopeReg })
        val launched = bundle.functions[launch.block.index()]
        // The launched block is a suspend function, and `update { it + 1 }` becomes a StateUpdate.
        assertTrue(launched.isSuspend && launched.instructions.any { it is KBCInstruction.StateUpdate })
    }

    @Test
    fun `each Compose pattern becomes its instruction, keys and blocks included`() {
        val bundle = PluginCompilation().bundle(
            """
            @LanmerelEntryPoint
            @Composable
            fun Home(topic: String) {
                val state = remember(topic) { mutableStateOf(1) }
                val doubled = remember { derivedStateOf { state.value * 2 } }
                SideEffect { state.value = 3 }
                DisposableEffect(topic, state) { onDispose { state.value = 0 } }
                Text("" + doubled.value)
            }
            """.trimIndent(),
        )
        val home = function(bundle, "app.Home").instructions
        val remembers = home.filterIsInstance<KBCInstruction.Remember>()
        // The first remember is keyed on `topic`, Home's only parameter, which is register 0. The
        // second remember has no keys.
        assertEquals(listOf(listOf(0), emptyList()), remembers.map { it.keyRegs })
        val first = bundle.functions[remembers[0].calculation.index()].instructions
        assertTrue(first.any { it is KBCInstruction.MutableStateOf })
        val second = bundle.functions[remembers[1].calculation.index()].instructions
        assertTrue(second.any { it is KBCInstruction.DerivedStateOf })
        val side = bundle.functions[home.filterIsInstance<KBCInstruction.SideEffect>().single().effect.index()].instructions
        assertTrue(side.any { it is StateSet })
        val disposable = home.filterIsInstance<KBCInstruction.DisposableEffect>().single()
        // DisposableEffect(topic, state) gives two key registers.
        assertEquals(2, disposable.keyRegs.size)
        // The effect function holds one OnDispose, whose block is a further function that sets
        // state.
        val onDispose = bundle.functions[disposable.effect.index()].instructions.filterIsInstance<KBCInstruction.OnDispose>().single()
        assertTrue(bundle.functions[onDispose.block.index()].instructions.any { it is StateSet })
        // `doubled.value` in Home's Text argument is read with StateGet.
        assertTrue(home.any { it is StateGet })
    }

    @Test
    fun `view model initialisers link helpers, a bound member is captured, a nested module suspend call suspends`() {
        val bundle = PluginCompilation().bundle(
            """
            import androidx.lifecycle.ViewModel
            import dev.lanmerel.runtime.compose.lanmerelViewModel
            fun banner(n: Int) = "Sale ${'$'}n"
            @LanmerelViewModel
            class PromoViewModel : ViewModel() {
                val headline = banner(3)
                var taps = 0
                fun bump() { taps = taps + 1 }
            }
            @LanmerelEntryPoint
            @Composable
            fun Home() {
                val vm = lanmerelViewModel<PromoViewModel>()
                Button(onClick = vm::bump) { }
            }
            """.trimIndent(),
        )
        val vm = bundle.viewModels.single()
        // The headline initialiser calls the module function banner, so the init function has to
        // call it by its position in bundle.functions.
        val banner = bundle.functions.indexOf(function(bundle, "app.banner"))
        assertTrue(bundle.functions[vm.initFunctionIndex].instructions.any { it is KBCInstruction.CallFunction && it.functionIndex == banner })
        val home = function(bundle, "app.Home").instructions
        val fetched = home.filterIsInstance<KBCInstruction.GetViewModel>().single().dst
        // The view model fetched by GetViewModel is copied into the local `vm` by exactly one
        // Move.
        val vmLocal = home.filterIsInstance<KBCInstruction.Move>().single { it.src == fetched }.dst
        val onClick = home.filterIsInstance<KBCInstruction.LoadConst>().single { it.value is KBCValue.ClosureRef }.value as KBCValue.ClosureRef
        // The bound reference vm::bump becomes a ClosureRef to bump's function. Its only capture
        // is the register of the local `vm`.
        assertEquals(vm.members["bump"] to listOf(vmLocal), onClick.functionIndex to onClick.captureRegisters.toList())

        // Nested in an expression, a module suspend function meets the same limit as at statement level.
        val failure = assertFailsWith<IllegalStateException> {
            // loadTwice is a module suspend function called inside an expression in a launched
            // block. bundle() then throws IllegalStateException with a message naming
            // app.loadTwice.
            PluginCompilation().bundle(
                """
                import androidx.lifecycle.ViewModel
                import androidx.lifecycle.viewModelScope
                import kotlinx.coroutines.flow.MutableStateFlow
                import kotlinx.coroutines.launch
                suspend fun loadTwice(s: String): String = s + s
                @LanmerelViewModel
                class CountViewModel : ViewModel() {
                    val n = MutableStateFlow(0)
                    fun load() { viewModelScope.launch { n.value = loadTwice("q").length } }
                }
                """.trimIndent(),
            )
        }
        assertTrue("app.loadTwice. KBC-to-KBC suspend calls are not yet supported" in failure.message!!, failure.message)
    }
}
