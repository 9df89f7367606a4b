/*
 * Runs the cashier login in three states: with no configuration it offers a sync; with no cashier
 * chosen it shows a grid of config.cajeros; with one chosen it asks for that cashier's password.
 * The state is held in MutableState objects rather than delegated properties. This lets the grid
 * item and the suspend function ingresarCajero receive the same holders and write error, elegido
 * and verificando directly.
 */
package ar.com.garnono.ventas.caja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Ingreso del cajero: la grilla de los cajeros de la config y la contraseña del elegido. */
@Composable
internal fun PantallaIngreso(
    caja: Caja,
    kiosco: Kiosco,
    actualizador: Actualizador,
    sincronizador: Sincronizador,
    alTecnico: () -> Unit,
) {
    // Shared with the grid items and with ingresarCajero, both of which are handed this holder.
    val error = remember { mutableStateOf<String?>(null) }
    val elegido = remember { mutableStateOf<Cajero?>(null) }
    val clave = remember { mutableStateOf("") }
    val verificando = remember { mutableStateOf(false) }
    val alcance = rememberCoroutineScope()
    val colores = MaterialTheme.colorScheme
    val config = caja.config
    // Read once into a local so the else branch below can use it as a non-null Cajero.
    val quien = elegido.value
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("¿Quién atiende?", fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = alTecnico) { Text("Técnico") }
        }
        EstadoCaja(caja, actualizador)
        when {
            // Checked first, so a missing configuration wins even if a cashier was chosen earlier.
            config == null -> {
                Text("Todavía no llegó la configuración de la nube: sin ella no hay cajeros para elegir.", fontSize = 18.sp)
                // The same sync action with two labels: one after a failed sync, the other
                // otherwise.
                Button(
                    onClick = { sincronizador.ahora() },
                    content = if (caja.errorSincronizacion != null) ComposableSingletonsPantallasKt.probarDeNuevo
                    else ComposableSingletonsPantallasKt.sincronizarAhora,
                )
            }
            // Adaptive fits as many columns of at least 240dp as the width allows. For example,
            // 752dp of width with 16dp spacing gives (752 + 16) / (240 + 16) = 3 columns. The
            // weight makes the grid take the height left in the column.
            quien == null -> LazyVerticalGrid(
                columns = GridCells.Adaptive(240.dp),
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                val cajeros = config.cajeros
                // The item count is the cashier list size. The key, span and content-type helpers
                // each receive that same list with a lambda: the key lambda casts to Cajero and
                // takes its id, and the type helper gets IngresoSinTipo, which returns null for
                // every item.
                items(
                    cajeros.size,
                    key = IngresoClave({ (it as Cajero).id }, cajeros),
                    span = IngresoSpan({ GridItemSpan(1) }, cajeros),
                    contentType = IngresoTipo(IngresoSinTipo, cajeros),
                ) { i -> PantallaIngresoCajeroItem(cajeros, colores, error, elegido).run { invoke(i) } }
            }
            else -> {
                Text(quien.nombre, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                // Masked, with a numeric password keyboard.
                OutlinedTextField(
                    clave.value, { clave.value = it },
                    label = { Text("Contraseña") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                error.value?.let { Text(it, color = colores.error) }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // verificando is set before the coroutine starts, so the button is disabled on
                    // the very next frame and a second tap cannot start a parallel check.
                    // ingresarCajero receives the typed password and the error and verificando
                    // holders.
                    Button(enabled = !verificando.value, onClick = {
                        verificando.value = true
                        alcance.launch { ingresarCajero(caja, quien, clave.value, error, verificando) }
                    }) { Text(if (verificando.value) "Verificando…" else "Ingresar", fontSize = 16.sp) }
                    // Clears the choice, the typed password and any error, so the next cashier
                    // starts from an empty form.
                    OutlinedButton(onClick = {
                        elegido.value = null
                        clave.value = ""
                        error.value = null
                    }, content = ComposableSingletonsPantallasKt.volver)
                }
            }
        }
    }
}
