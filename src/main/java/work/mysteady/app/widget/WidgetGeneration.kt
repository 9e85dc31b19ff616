package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * A monotonic counter observed from composition; bumping it forces a redraw.
 * Starts at 0.
 */
class WidgetGeneration {
    /**
     * The counter starts at 0. The atomic update means concurrent bumps are never lost, and each
     * bump is a new value, so it always emits.
     */
    private val value = MutableStateFlow(0L)

    /** The current generation, observed as composition state. */
    @Composable
    fun current(): Long {
        val generation by value.collectAsState()
        return generation
    }

    /** Request one redraw. */
    fun bump() = value.update { it + 1 }
}
