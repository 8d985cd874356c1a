/*
 * A sample entry screen that shows a greeting card with a visit count, a message fetched once, and
 * a button that counts taps. Home reads the device name through a capability stub, formats it with
 * welcomeLine and pairs it with the view model's visit count in a Greeting for GreetingCard. Each
 * press raises a local tap count and asks VisitsViewModel to raise its visit count. The collected
 * StateFlow then recomposes the card with the new number.
 */
package example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.lanmerel.annotations.LanmerelCapabilityStub
import dev.lanmerel.annotations.LanmerelComposable
import dev.lanmerel.annotations.LanmerelEntryPoint
import dev.lanmerel.annotations.LanmerelViewModel
import dev.lanmerel.runtime.compose.lanmerelViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** What the greeting card shows. */
data class Greeting(val title: String, val visits: Int)

/** Served by the host's capability 1; this body never runs in a bundle. */
@LanmerelCapabilityStub(id = 1, name = "device_name")
fun deviceName(): String = "device"

/** Served by the host's capability 2, which suspends while it fetches. */
@LanmerelCapabilityStub(id = 2, name = "fetch_motd")
suspend fun fetchMotd(topic: String): String = topic

/** A module helper: linked into the bundle because a composable calls it. */
fun welcomeLine(name: String): String = "Welcome, $name"

@LanmerelViewModel
class VisitsViewModel : ViewModel() {
    /**
     * Kept private so that only recordVisit changes the count; readers see the read-only visits
     * view.
     */
    private val _visits = MutableStateFlow(0)
    val visits: StateFlow<Int> = _visits.asStateFlow()

    fun recordVisit() {
        // update retries the increment if another write lands between its read and set, so two
        // quick taps both count.
        viewModelScope.launch { _visits.update { it + 1 } }
    }
}

@LanmerelComposable
@Composable
fun GreetingCard(greeting: Greeting) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text = greeting.title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color.Blue)
        Text(text = "Visits: ${greeting.visits}")
    }
}

@LanmerelEntryPoint
@Composable
fun Home() {
    // remember keeps taps across recompositions but not after Home leaves composition, unlike
    // visits, which the view model holds.
    var taps by remember { mutableStateOf(0) }
    var motd by remember { mutableStateOf("…") }
    val vm = lanmerelViewModel<VisitsViewModel>()
    val visits by vm.visits.collectAsState()
    // The constant Unit key starts this fetch once per entry into composition; recompositions do
    // not restart it, and the "…" placeholder shows until it returns.
    LaunchedEffect(Unit) { motd = fetchMotd("today") }
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        // deviceName and welcomeLine run again on every recomposition, such as after each tap.
        GreetingCard(Greeting(welcomeLine(deviceName()), visits))
        Text(text = motd)
        Row {
            // taps changes at once, while visits changes only after the launched coroutine runs.
            Button(onClick = { taps++; vm.recordVisit() }, shape = RoundedCornerShape(8.dp)) {
                Text("Tapped $taps times")
            }
        }
    }
}
