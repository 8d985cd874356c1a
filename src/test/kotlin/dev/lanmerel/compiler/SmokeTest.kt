package dev.lanmerel.compiler

import kotlin.test.Test

class SmokeTest {
    @Test
    fun smoke() {
        val c = PluginCompilation()
        val exit = c.compile(mapOf("A.kt" to PluginCompilation.IMPORTS + """
            import androidx.lifecycle.ViewModel
            import androidx.lifecycle.viewModelScope
            import dev.lanmerel.runtime.compose.lanmerelViewModel
            import kotlinx.coroutines.flow.*
            import kotlinx.coroutines.launch
            @LanmerelCapabilityStub(id = 2, name = "fetch_motd")
            suspend fun fetchMotd(topic: String): String = ""
            @LanmerelViewModel
            class VisitsViewModel : ViewModel() {
                private val _visits = MutableStateFlow(0)
                val visits: StateFlow<Int> = _visits.asStateFlow()
                fun recordVisit() {
                    viewModelScope.launch { _visits.update { it + 1 } }
                }
            }
            enum class Mode { A, B }
            @LanmerelEntryPoint
            @Composable
            fun Home(mode: Mode = Mode.A) {
                var motd by remember { mutableStateOf("") }
                val vm = lanmerelViewModel<VisitsViewModel>()
                val visits by vm.visits.collectAsState()
                val doubled by remember { derivedStateOf { visits * 2 } }
                LaunchedEffect(Unit) { motd = fetchMotd("today") }
                SideEffect { motd = "x" }
                DisposableEffect(mode) { onDispose { motd = "" } }
                var i = 0
                while (i < 3) { i++ ; if (i == 2) continue ; if (i == 5) break }
                for (k in 0 until 2) { i += k }
                val label = when (mode) { Mode.A -> "a" ; Mode.B -> "b" }
                Row { Button(onClick = { vm.recordVisit() }, shape = RoundedCornerShape(8.dp)) { Text(label + motd + doubled) } }
            }
        """.trimIndent()), mapOf("capabilityRegistryPath" to PluginCompilation().file("r.json", PluginCompilation.REGISTRY), "composeAdapterCatalogPath" to PluginCompilation().file("c.bin", PluginCompilation.CATALOG), "outputDir" to "/tmp/smokeout", "bundleId" to "smoke"))
        println("EXIT $exit")
        c.messages.filter { it.first.toString() != "LOGGING" }.forEach { println(it) }
        LanmerelIRGenerationExtension.lastCompiledBundle?.let { b ->
            println(b.stringPool)
            println(b.typePoolEntries); println(b.viewModels); println(b.capabilityManifest); println(b.adapterManifest); println(b.constructorManifest)
            b.functions.forEachIndexed { i, f -> println("fn $i ${b.stringPool[f.nameIndex]} ${f.continuations}"); f.instructions.forEach { println("   $it") } }
        }
    }
}
