/*
 * Composite steps built on tocar and escribir: esperar waits up to 10 s for a matching node, and
 * vincular and ingresar each end by waiting for the screen that proves the step finished.
 */
package ar.com.garnono.ventas.caja

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText

fun Regla.esperar(condicion: SemanticsMatcher) =
    waitUntil(10_000) { onAllNodes(condicion).fetchSemanticsNodes().isNotEmpty() }

fun Regla.esperar(texto: String) = esperar(hasText(texto, substring = true))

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
