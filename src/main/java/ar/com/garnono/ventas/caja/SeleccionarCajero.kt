/*
 * Click handler that marks one fixed cashier as chosen in state held by the caller.
 */
package ar.com.garnono.ventas.caja

import androidx.compose.runtime.MutableState

/** Elegir el nombre limpia cualquier error viejo. */
internal class SeleccionarCajero(
    private val quien: Cajero,
    private val error: MutableState<String?>,
    private val elegido: MutableState<Cajero?>,
) : () -> Unit {
    override fun invoke() {
        error.value = null
        // Choosing the same cashier again only clears the error and rewrites the same value.
        elegido.value = quien
    }
}
