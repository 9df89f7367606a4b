/*
 * Links the device to the cash register with the typed code and the device's make and model.
 */
package ar.com.garnono.ventas.caja

import android.os.Build
import androidx.compose.runtime.MutableState

internal suspend fun vincularDispositivo(
    caja: Caja,
    codigo: MutableState<String>,
    error: MutableState<String?>,
    trabajando: MutableState<Boolean>
) {
    error.value = caja.vincular(
        codigo.value,
        "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    )
    trabajando.value = false
    // A null result from vincular counts as success, and only then is the typed code cleared.
    if (error.value == null) {
        codigo.value = ""
    }
}
