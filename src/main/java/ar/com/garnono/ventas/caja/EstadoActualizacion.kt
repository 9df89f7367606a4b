package ar.com.garnono.ventas.caja

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Estado de la actualización, observable desde la interfaz. */
object EstadoActualizacion {
    /**
     * Backed by Compose state, so any reader recomposes when these values change.
     */
    var instalando by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
}
