package ar.com.garnono.ventas.caja

import android.view.KeyEvent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule

/** The caja as the start and the tests drive it. */
typealias Regla = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Taps the first control with that text or description, scrolling to it first where it scrolls. */
fun Regla.tocar(texto: String) {
    val control = hasText(texto) or hasContentDescription(texto)
    waitUntil(10_000) { onAllNodes(control).fetchSemanticsNodes().isNotEmpty() }
    val nodo = onAllNodes(control)[0]
    if (hasAnyAncestor(hasScrollAction()).matches(nodo.fetchSemanticsNode())) nodo.performScrollTo()
    nodo.performClick()
}

/** Writes into the field with that label. */
fun Regla.escribir(campo: String, texto: String) =
    onNode(hasSetTextAction() and hasText(campo)).performTextReplacement(texto)

/** The barcode reader: the digits as keys, then Enter. */
fun Regla.leer(codigo: String) = runOnUiThread {
    (codigo.map { KeyEvent.KEYCODE_0 + (it - '0') } + KeyEvent.KEYCODE_ENTER).forEach { tecla ->
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, tecla))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, tecla))
    }
}
