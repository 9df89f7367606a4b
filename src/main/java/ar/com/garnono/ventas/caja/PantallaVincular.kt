/*
 * Links the register to a business by a code typed in. The typed code, an error and a working flag
 * live in MutableState holders that are passed as they are to the suspend function
 * vincularDispositivo, which runs in this composable's scope. While working, both the field and
 * the button are disabled. caja.avisoVinculo is shown apart from the local error.
 */
package ar.com.garnono.ventas.caja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Vincula la caja con el comercio usando el código que se genera en el celular. */
@Composable
internal fun PantallaVincular(caja: Caja, alTecnico: () -> Unit) {
    val codigo = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val trabajando = remember { mutableStateOf(false) }
    val alcance = rememberCoroutineScope()
    val colores = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text("Vincular esta caja", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("Generá un código en el celular (Ajustes › Cajas) y escribilo acá.")
        // A notice kept in Caja, shown above the field and separate from this screen's own error
        // state.
        caja.avisoVinculo?.let { Text(it, color = colores.error) }
        // Locked while a link attempt is running, so the code cannot change under it.
        OutlinedTextField(
            codigo.value, { codigo.value = it },
            label = { Text("Código de vínculo") },
            singleLine = true,
            enabled = !trabajando.value,
        )
        error.value?.let { Text(it, color = colores.error) }
        // Disabled while working and while the code is blank.
        Button(
            enabled = !trabajando.value && codigo.value.isNotBlank(),
            onClick = {
                trabajando.value = true
                alcance.launch { vincularDispositivo(caja, codigo, error, trabajando) }
            },
        ) { Text(if (trabajando.value) "Vinculando…" else "Vincular", fontSize = 18.sp) }
        TextButton(onClick = alTecnico) { Text("Técnico") }
    }
}
