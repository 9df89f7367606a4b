package ar.com.garnono.ventas.caja

import android.view.KeyEvent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule

typealias Regla = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun Regla.esperar(condicion: SemanticsMatcher) =
    waitUntil(10_000) { onAllNodes(condicion).fetchSemanticsNodes().isNotEmpty() }

fun Regla.esperar(texto: String) = esperar(hasText(texto, substring = true))

fun Regla.tocar(texto: String) {
    esperar(hasText(texto) or hasContentDescription(texto))
    onAllNodes(hasText(texto) or hasContentDescription(texto))[0].performClick()
}

fun Regla.escribir(campo: String, texto: String) =
    onNode(hasSetTextAction() and hasText(campo)).performTextReplacement(texto)

/** El lector de códigos: los dígitos como teclas y después Enter. */
fun Regla.leer(codigo: String) = runOnUiThread {
    (codigo.map { KeyEvent.KEYCODE_0 + (it - '0') } + KeyEvent.KEYCODE_ENTER).forEach { tecla ->
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, tecla))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, tecla))
    }
}

fun Regla.vincular() {
    escribir("Código de vínculo", "482913")
    tocar("Vincular")
    esperar("Ana")
}

fun Regla.ingresar(nombre: String = "Ana", clave: String = "1234") {
    vincular()
    tocar(nombre)
    escribir("Contraseña", clave)
    tocar("Ingresar")
    esperar("Atiende $nombre")
}
