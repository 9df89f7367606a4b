/*
 * Checks a cashier's key through the caja, keeps the returned message as the error, then ends
 * verification.
 */
package ar.com.garnono.ventas.caja

import androidx.compose.runtime.MutableState

internal suspend fun ingresarCajero(
    caja: Caja,
    quien: Cajero,
    clave: String,
    error: MutableState<String?>,
    verificando: MutableState<Boolean>,
) {
    error.value = caja.ingresar(quien, clave)
    verificando.value = false
}
