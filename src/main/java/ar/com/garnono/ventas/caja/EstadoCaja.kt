/*
 * Renders the status block shown above the login and sale screens. It puts the cloud sync state,
 * pending sales and loaded product count on one line, then adds the update error and a new-version
 * banner when they exist. Everything is read from Caja, the shared EstadoActualizacion object and
 * actualizador.lista on each composition.
 */
package ar.com.garnono.ventas.caja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Estado de la nube y de la actualización, arriba de las pantallas de ingreso y de venta. */
@Composable
internal fun EstadoCaja(caja: Caja, actualizador: Actualizador) {
    val colores = MaterialTheme.colorScheme
    val error = caja.errorSincronizacion
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Order of priority: an ongoing sync hides both an earlier error and the last sync time.
        // Without a timestamp, the line reads "Sin sincronizar todavía".
        val nube = when {
            caja.sincronizando -> "Sincronizando…"
            error != null -> error
            else -> caja.ultimaSincronizacion?.let {
                "Sincronizada a las " + DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()))
            } ?: "Sin sincronizar todavía"
        }
        // Red only when the text actually shows the error, that is, an error is present and no
        // sync is running.
        Text(
            "$nube · Ventas sin subir: ${caja.pendientes} · Productos: ${caja.productosCargados}",
            fontSize = 13.sp,
            color = if (error != null && !caja.sincronizando) colores.error else colores.onSurfaceVariant,
        )
        // The update error comes from the shared EstadoActualizacion object, not from the
        // actualizador passed in.
        EstadoActualizacion.error?.let { Text("No se pudo actualizar: $it", fontSize = 13.sp, color = colores.error) }
        actualizador.lista?.let { nueva ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Hay una versión nueva: ${nueva.version}", fontSize = 13.sp)
                // The button installs exactly the version it names. It is disabled while
                // EstadoActualizacion reports an install under way.
                Button(onClick = { actualizador.instalar(nueva) }, enabled = !EstadoActualizacion.instalando) {
                    Text("Instalar ahora")
                }
            }
        }
    }
}
