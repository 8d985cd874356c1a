/*
 * Compiles small Kotlin sources through PluginCompilation.bundle and inspects the returned
 * LanmerelBundle. The checks cover which functions, adapters, capabilities, types and modifier
 * chains it holds, and how instructions refer to them by index. Most checks follow a chain of
 * indices, for example from a ComposableCall's closure argument to the function that holds the
 * lambda's body, then into that body's instructions. Source names land under `app.` because
 * IMPORTS declares that package, and adapter ids 10 to 13 and constructor id 30 come from the test
 * catalog. Assertions on argument positions depend on the plug-in's argument layout for each
 * adapter.
 */
package dev.lanmerel.compiler

import dev.lanmerel.adapters.catalog.ComposableAdapter
import dev.lanmerel.adapters.catalog.ParamDescriptor
import dev.lanmerel.bytecode.KBCInstruction
import dev.lanmerel.bytecode.KBCInstruction.CallFunction
import dev.lanmerel.bytecode.KBCInstruction.ComposableCall
import dev.lanmerel.bytecode.KBCValue
import dev.lanmerel.bytecode.TypeKind
import dev.lanmerel.compiler.PluginCompilation.Companion.catalogBytes
import dev.lanmerel.compiler.PluginCompilation.Companion.function
import dev.lanmerel.runtime.compose.KBCModifierCodec
import dev.lanmerel.runtime.compose.KBCModifierDescriptor
import dev.lanmerel.runtime.compose.KBCModifierOp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity

/** Job 5: composables, entry points and linked helpers lowered to KBC. */
class EmissionTest {
    /**
     * Called with a type argument and no predicate, this resolves here rather than to the standard
     * `all`. It returns the instructions of type T, not a Boolean.
     */
    private inline fun <reified T : KBCInstruction> List<KBCInstruction>.all(): List<T> = filterIsInstance<T>()

    @Test
    fun `a module's composables, entry point and linked helper become the bundle's functions`() {
        val bundle = PluginCompilation().bundle(
            """
            // Named otherwise than the registry's app.deviceName: the stub is known by its id.
            @LanmerelCapabilityStub(id = 1, name = "device_name")
            fun deviceLabel(): String = ""
            fun welcomeLine(name: String): String = "Welcome, " + name
            fun unused(): Int = 1
            data class Greeting(val title: String, val visits: Int)

            @LanmerelComposable
            @Composable
            fun GreetingCard(greeting: Greeting) {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text = greeting.title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color.Blue)
                }
            }

            @LanmerelEntryPoint
            @Composable
            fun Home() {
                var taps = 0
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    GreetingCard(Greeting(welcomeLine(deviceLabel()), 3))
                    Button(onClick = { taps = taps + 1 }) { Text("Tap") }
                }
            }
            """.trimIndent(),
        )
        val home = function(bundle, "app.Home")
        val card = function(bundle, "app.GreetingCard")
        // An index into `functions`, which is how CallFunction names its target.
        val helperIndex = bundle.functions.indexOf(function(bundle, "app.welcomeLine"))
        // No composable reaches unused, so even its name is absent from the string pool.
        assertTrue(bundle.stringPool.none { it == "app.unused" }, "only helpers a composable reaches are linked")
        // Entry points map the declared name, without its package, to a function index.
        assertEquals(mapOf("Home" to bundle.functions.indexOf(home)), bundle.entryPoints)
        assertEquals(setOf("app.GreetingCard", "app.Home"), bundle.composables.map { bundle.stringPool[it.nameIndex] }.toSet())
        // Only the adapters actually called are listed: Row (11) is in the catalog but not used
        // here.
        assertEquals(listOf<Short>(10, 12, 13), bundle.adapterManifest.map { it.id })
        // The stub is matched to capability 1 by its annotation id, although the registry's fqName
        // for it is app.deviceName.
        assertEquals(listOf<Short>(1), bundle.capabilityManifest.requirements.map { it.id })

        // Both Column chains are the same modifier: one table entry, referred to by both.
        val chain = KBCModifierCodec.encode(KBCModifierDescriptor(listOf(KBCModifierOp.FillMaxWidth(1f), KBCModifierOp.PaddingAll(16))))
        assertEquals(1, bundle.modifierTable.size)
        // The table stores encoded bytes, so equality is checked byte for byte against the codec's
        // own encoding.
        assertTrue(chain.contentEquals(bundle.modifierTable[0]))
        val cardColumn = card.instructions.all<ComposableCall>().single()
        // Column takes the modifier at position 0 and the arrangement at position 1. The spacing
        // is carried as 8f.
        assertEquals(KBCValue.ModifierRef(0), cardColumn.args[0])
        assertEquals(KBCValue.ArrangementSpacedBy(8f, -1), cardColumn.args[1])

        // The GreetingCard Text is the only Text with a non-default fontSize at position 3, since
        // Home's Text("Tap") leaves that position Default.
        val text = bundle.functions.flatMap { it.instructions.all<ComposableCall>() }.first { it.adapterId == 12.toShort() && it.args[3] != KBCValue.Default }
        // Color.Blue as ARGB: full alpha, zero red and green, full blue.
        assertEquals(KBCValue.ColorARGB(0xFF0000FF.toInt()), text.args[2])
        assertEquals(KBCValue.Sp(20f), text.args[3])
        // FontWeight.Bold carries weight 700.
        assertEquals(KBCValue.FontWeightInt(700), text.args[5])

        // The lambda passed as onClick captures the local it assigns.
        val content = bundle.functions[(home.instructions.all<ComposableCall>().single().args[3] as KBCValue.ClosureRef).functionIndex]
        // Button is adapter 13, and its onClick at position 0 is a closure.
        val onClick = content.instructions.all<ComposableCall>().single { it.adapterId == 13.toShort() }.args[0] as KBCValue.ClosureRef
        // `var taps = 0` is taken to be the first Move in Home, which gives the register the
        // closure must capture.
        val tapsRegister = home.instructions.all<KBCInstruction.Move>().first().dst
        assertEquals(listOf(tapsRegister), onClick.captureRegisters.toList())
        // Inside the onClick function the captured value is expected in register 0, and `taps =
        // taps + 1` writes back there.
        assertTrue(bundle.functions[onClick.functionIndex].instructions.any { it is KBCInstruction.Move && it.dst == 0 })

        // The helper and capability are called, the data class constructed, its field read by ordinal.
        assertTrue(content.instructions.any { it is KBCInstruction.InvokeCapability && it.capabilityId == 1.toShort() })
        assertTrue(content.instructions.any { it is CallFunction && it.functionIndex == helperIndex })
        // GreetingCard is called like any other function, by its index.
        assertTrue(content.instructions.any { it is CallFunction && it.functionIndex == bundle.functions.indexOf(card) })
        val greeting = bundle.typePoolEntries.single { it.fqName == "app.Greeting" }
        assertEquals(TypeKind.DATA_CLASS to listOf("title", "visits"), greeting.kind to greeting.fieldNames)
        // typeIndex is the entry's position in typePoolEntries, not a name.
        assertTrue(content.instructions.any { it is KBCInstruction.NewObject && it.typeIndex == bundle.typePoolEntries.indexOf(greeting) })
        val cardContent = bundle.functions[(cardColumn.args[3] as KBCValue.ClosureRef).functionIndex]
        // Ordinal 0 is title, the first constructor property of Greeting.
        assertTrue(cardContent.instructions.any { it is KBCInstruction.GetField && it.ordinal == 0 })
    }

    @Test
    fun `arguments are placed in the adapter's order and dropped parameters are reported`() {
        // This catalog's Text lists color before text, so the source's order (text first) has to
        // be rearranged.
        val catalog = catalogBytes(
            listOf(
                ComposableAdapter(
                    12, "androidx.compose.material3.Text",
                    listOf(ParamDescriptor("color", "androidx.compose.ui.graphics.Color", 0), ParamDescriptor("text", "kotlin.String", 1)),
                ),
            ),
        )
        val run = PluginCompilation()
        val bundle = run.bundle("@LanmerelEntryPoint @Composable fun Home() { Text(\"Hi\", color = Color.Red) }", catalog)
        val call = function(bundle, "app.Home").instructions.all<ComposableCall>().single()
        // The arguments follow the catalog's list: Color.Red first, then the string literal by its
        // string-pool index.
        assertEquals(listOf(KBCValue.ColorARGB(0xFFFF0000.toInt()), KBCValue.StringLiteral(bundle.stringPool.indexOf("Hi"))), call.args)
        // Parameters of the called composable that the catalog does not list are summarised in one
        // INFO message.
        val summary = run.messages.single { it.first == CompilerMessageSeverity.INFO && "dropped" in it.second }.second
        // The summary names the composable, each missing parameter and a reason in parentheses.
        assertTrue("androidx.compose.material3.Text: modifier (UNKNOWN_TO_CATALOG)" in summary, summary)

        val unchanged = PluginCompilation()
        // The default CATALOG's Text lists no parameters, yet this call reports nothing dropped.
        unchanged.bundle("@LanmerelEntryPoint @Composable fun Home() { Text(\"Hi\") }")
        assertTrue(unchanged.messages.none { "dropped" in it.second }, "no summary when the catalog takes every parameter")
    }

    @Test
    fun `blur's single-radius overload and colours built from channels keep their values`() {
        val bundle = PluginCompilation().bundle(
            """
            import androidx.compose.foundation.background
            import androidx.compose.ui.draw.blur
            @LanmerelEntryPoint
            @Composable
            fun Home() {
                Column(modifier = Modifier.blur(4.dp).background(Color(0, 0, 255, 128))) { Text("Hi", color = Color(0, 128, 255)) }
            }
            """.trimIndent(),
        )
        // A blur with one radius fills both radii with 4. Color(0, 0, 255, 128) becomes a hex
        // string with the alpha first: 80, then 0000FF.
        val chain = KBCModifierDescriptor(listOf(KBCModifierOp.Blur(4, 4), KBCModifierOp.Background("#800000FF")))
        assertTrue(KBCModifierCodec.encode(chain).contentEquals(bundle.modifierTable.single()))
        val text = bundle.functions.flatMap { it.instructions.all<ComposableCall>() }.single { it.adapterId == 12.toShort() }
        // Color(0, 128, 255) has no alpha, so it is opaque: FF, 00, 80, FF.
        assertEquals(KBCValue.ColorARGB(0xFF0080FF.toInt()), text.args[2])
    }

    @Test
    fun `catalog constructors become construct instructions in the constructor manifest`() {
        val bundle = PluginCompilation().bundle(
            "@LanmerelEntryPoint @Composable fun Home() { Button(onClick = { }, shape = RoundedCornerShape(8.dp)) { } }",
        )
        // RoundedCornerShape is constructor 30 in CATALOG, and its Dp argument keeps the value 8.
        val construct = function(bundle, "app.Home").instructions.all<KBCInstruction.Construct>().single()
        assertEquals(30.toShort() to listOf<KBCValue>(KBCValue.Dp(8f)), construct.constructorId to construct.args)
        // The manifest lists each catalog constructor the bundle uses, by its type name.
        assertEquals(listOf("androidx.compose.foundation.shape.RoundedCornerShape"), bundle.constructorManifest.map { it.name })
    }

    @Test
    fun `loops, jumps and nested captures are lowered with their targets in place`() {
        val bundle = PluginCompilation().bundle(
            """
            fun count(limit: Int): Int {
                var total = 0
                var i = 0
                while (true) {
                    i = i + 1
                    if (i > limit) break
                    if (i == 2) continue
                    total = when { i > 5 -> total + 2 ; else -> total + 1 }
                }
                return total
            }
            @LanmerelEntryPoint
            @Composable
            fun Home(label: String = "none") {
                Column { Row { Text(label + count(3)) } }
            }
            """.trimIndent(),
        )
        val count = function(bundle, "app.count")
        val code = count.instructions
        // `while (true)` loads a true constant for its test, so the first such load marks the
        // start of the loop.
        val loopStart = code.indexOfFirst { it is KBCInstruction.LoadConst && it.value == KBCValue.Bool(true) }
        // `src >= 0` skips any valueless Return(-1), leaving `return total`.
        val exit = code.indexOfFirst { it is KBCInstruction.Return && it.src >= 0 }
        val jumps = code.all<KBCInstruction.Jump>().map { it.target }
        assertTrue(exit in jumps, "break leaves the loop")
        // At least two jumps lead back to the test: one from `continue` and one that closes the
        // body.
        assertTrue(jumps.count { it == loopStart } >= 2, "continue and the loop's end go back to its test")
        // A target may equal code.size, the position just past the last instruction.
        code.forEach { if (it is KBCInstruction.JumpIfFalse) assertTrue(it.target in 0..code.size) }

        // `label` is a parameter of Home with a default; the inner lambda captures it through the outer one.
        val home = function(bundle, "app.Home")
        // The default on label makes JumpIfNotDefault Home's first instruction.
        assertTrue(home.instructions.first() is KBCInstruction.JumpIfNotDefault)
        val outer = home.instructions.all<ComposableCall>().single().args[3] as KBCValue.ClosureRef
        // The Column lambda captures register 0, where Home's only parameter lives.
        assertEquals(listOf(0), outer.captureRegisters.toList())
        val inner = bundle.functions[outer.functionIndex].instructions.all<ComposableCall>().single().args[3] as KBCValue.ClosureRef
        // Inside the Column lambda the captured label sits in register 0 again, so the Row lambda
        // also captures register 0.
        assertEquals(listOf(0), inner.captureRegisters.toList())
        // The call to count sits in the innermost lambda and names count by its function index.
        assertTrue(bundle.functions[inner.functionIndex].instructions.any { it is CallFunction && it.functionIndex == bundle.functions.indexOf(count) })
    }

    @Test
    fun `top-level vals, object and enum fields, constructor defaults and safe casts give their values`() {
        val bundle = PluginCompilation().bundle(
            """
            val Title = "Shop"
            object Labels { val buy = "Buy now"; var hits = 0 }
            enum class Size(val label: String) { S("small"), L("large") }
            data class Price(val amount: Int, val currency: String = "EUR")
            fun asText(x: Any): String { val s = x as? String; return s ?: "none" }
            @LanmerelEntryPoint
            @Composable
            fun Home() {
                Text(text = Title)
                Text(text = Labels.buy + Size.L.label)
                Text(text = Price(3).currency + asText(1))
            }
            """.trimIndent(),
        )
        // A StringLiteral names its string by pool index, so expected values are built from the
        // pool.
        fun string(value: String) = KBCValue.StringLiteral(bundle.stringPool.indexOf(value))
        // A top-level val compiles to a getter function named `<get-Title>` that loads the
        // constant and returns it.
        val title = function(bundle, "app.<get-Title>").instructions
        assertEquals(KBCInstruction.LoadConst(0, string("Shop")), title[0])
        assertEquals(KBCInstruction.Return(0), title[1])

        // A fetched object or enum entry has its vals set from their initialisers before they are read.
        val home = function(bundle, "app.Home").instructions
        // Finds the constant written into the register a SetField stores from. `single` requires
        // exactly one such load.
        fun valueOf(set: KBCInstruction.SetField) = home.all<KBCInstruction.LoadConst>().single { it.dst == set.src }.value
        // Labels is fetched once, which gives the register its fields are set on.
        val labels = home.all<KBCInstruction.GetObject>().single().dst
        // Only the val buy is set from its initialiser; the var hits gets no SetField here.
        assertEquals(listOf(string("Buy now")), home.all<KBCInstruction.SetField>().filter { it.objectReg == labels }.map(::valueOf))
        // The enum entry is fetched by its name, L.
        val large = home.all<KBCInstruction.GetEnumEntry>().single()
        assertEquals("L", bundle.stringPool[large.nameIndex])
        assertEquals(listOf(string("large")), home.all<KBCInstruction.SetField>().filter { it.objectReg == large.dst }.map(::valueOf))

        // The default `currency` is evaluated into the constructor's argument.
        val price = home.all<KBCInstruction.NewObject>().single()
        // Price(3) supplies only amount, so the second argument register is the one loaded with
        // the default.
        assertEquals(string("EUR"), home.all<KBCInstruction.LoadConst>().single { it.dst == price.argRegs[1] }.value)

        // `as?` yields null unless the type check passes.
        val cast = function(bundle, "app.asText").instructions
        // The expected shape after TypeCheck is: load null into the result, jump past the next
        // instruction when the check fails, otherwise copy x from register 0 into the result.
        val check = cast.indexOfFirst { it is KBCInstruction.TypeCheck }
        val result = (cast[check + 1] as KBCInstruction.LoadConst).dst
        assertEquals(KBCValue.Null, (cast[check + 1] as KBCInstruction.LoadConst).value)
        // check + 4 is the instruction after the Move, so a failed check keeps the null.
        assertEquals(KBCInstruction.JumpIfFalse((cast[check] as KBCInstruction.TypeCheck).dst, check + 4), cast[check + 2])
        assertEquals(KBCInstruction.Move(result, 0), cast[check + 3])
    }

    @Test
    fun `function references and Modifier chains held in variables become values, not named calls`() {
        val bundle = PluginCompilation().bundle(
            """
            fun clicked() {}
            @LanmerelEntryPoint
            @Composable
            fun Home() {
                val m = Modifier.padding(4.dp)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(4.dp)) {
                    Button(onClick = ::clicked, modifier = m) { }
                }
            }
            """.trimIndent(),
        )
        val home = function(bundle, "app.Home")
        // No function is left calling by name: ::clicked and the stored modifier both become
        // values.
        assertTrue(bundle.functions.none { fn -> fn.instructions.any { it is KBCInstruction.CallNamed } })
        // `m` and the Column's own chain are the same padding(4.dp), so both loads refer to
        // modifier 0.
        assertEquals(2, home.instructions.all<KBCInstruction.LoadConst>().count { it.value == KBCValue.ModifierRef(0) })
        val content = bundle.functions[(home.instructions.all<ComposableCall>().single().args[3] as KBCValue.ClosureRef).functionIndex]
        // The Button's onClick is loaded as a FunctionRef to clicked's function index.
        val onClick = content.instructions.all<KBCInstruction.LoadConst>().single { it.value is KBCValue.FunctionRef }
        assertEquals(KBCValue.FunctionRef(bundle.functions.indexOf(function(bundle, "app.clicked"))), onClick.value)
    }
}
