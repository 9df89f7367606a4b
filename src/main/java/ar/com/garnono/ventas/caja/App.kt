/*
 * Picks the light or dark color scheme from caja.oscuro and fills the screen with one of two
 * things, chosen by a local flag: the technician menu or AppPantalla. AppPantalla receives a
 * callback that opens the menu, and the menu receives one that closes it. Inside the menu, the
 * typed code is checked against the stored PBKDF2 hash on a background dispatcher. Only after a
 * match does the menu show its actions. The two destructive actions, lifting the total lock and
 * unlinking the register, each need a second tap on a red button that appears only after the first
 * tap.
 */
package ar.com.garnono.ventas.caja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** La caja entera: el tema claro u oscuro, las pantallas y el menú del técnico. */
@Composable
internal fun App(caja: Caja, kiosco: Kiosco, actualizador: Actualizador, sincronizador: Sincronizador) {
    // Held with plain remember, so the flag falls back to false whenever the composition is built
    // anew, for example after the activity is recreated.
    var tecnico by remember { mutableStateOf(false) }
    // Read on every composition, so the scheme follows caja.oscuro as it stands when App is
    // composed.
    MaterialTheme(colorScheme = if (caja.oscuro) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            // Only one of the two is in the composition at a time. Leaving the menu therefore
            // discards all of its remembered state, including the unlocked flag.
            if (tecnico) MenuTecnico(caja, kiosco, sincronizador) { tecnico = false }
            else AppPantalla(caja, { tecnico = true }, kiosco, actualizador, sincronizador)
        }
    }
}

/** Menú del técnico: pide el código cuyo hash es Kiosco.CODIGO_TECNICO y recién entonces ofrece sus acciones. */
@Composable
internal fun MenuTecnico(caja: Caja, kiosco: Kiosco, sincronizador: Sincronizador, alCerrar: () -> Unit) {
    var codigo by remember { mutableStateOf("") }
    // Starts false and turns true only after a successful check. Because it lives in MenuTecnico,
    // every new visit to the menu asks for the code again.
    var abierto by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // La acción que espera su confirmación: "bloqueo" o "vinculo".
    var confirmar by remember { mutableStateOf<String?>(null) }
    // The scope is tied to the menu's composition, so its jobs are cancelled once the menu leaves
    // the screen.
    val alcance = rememberCoroutineScope()
    val colores = MaterialTheme.colorScheme
    // Error-colored buttons, used only for the second, confirming tap of a destructive action.
    val peligro = ButtonDefaults.buttonColors(containerColor = colores.error, contentColor = colores.onError)
    Column(
        Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Menú del técnico", fontSize = 26.sp, fontWeight = FontWeight.Bold)
        if (!abierto) {
            OutlinedTextField(
                codigo, { codigo = it },
                label = { Text("Código del técnico") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
            )
            error?.let { Text(it, color = colores.error) }
            // Each tap launches its own check. On a match, the code field and this button
            // disappear because abierto switches the branch.
            Button(onClick = {
                alcance.launch {
                    // PBKDF2 with the hash's iteration count is CPU-heavy, so it runs on
                    // Dispatchers.Default rather than the main thread. A hash in an unexpected
                    // format verifies as false. On failure the field is emptied and the error
                    // stays visible until a later success.
                    if (withContext(Dispatchers.Default) { Claves.verificar(codigo, Kiosco.CODIGO_TECNICO) }) abierto = true
                    else { error = "Código incorrecto."; codigo = "" }
                }
            }, content = ComposableSingletonsPantallasKt.confirmar)
        } else {
            // Only reports kiosco.bloqueoTotal; the button below changes it.
            Text(if (kiosco.bloqueoTotal) "Bloqueo total: activo" else "Bloqueo total: desactivado")
            OutlinedButton(onClick = { sincronizador.ahora() }, content = ComposableSingletonsPantallasKt.sincronizarAhoraMenu)
            OutlinedButton(onClick = { kiosco.abrirAjustes() }, content = ComposableSingletonsPantallasKt.abrirAjustes)
            OutlinedButton(onClick = { kiosco.elegirInicio() }, content = ComposableSingletonsPantallasKt.cambiarInicio)
            // The first tap only records "bloqueo" as pending. Both actions share the confirmar
            // variable, so asking for one replaces a pending request for the other.
            OutlinedButton(onClick = { confirmar = "bloqueo" }) { QuitarBloqueoLabel(colores)(this) }
            // After lifting the lock, confirmar is reset to null, so the red button disappears
            // until it is asked for again.
            if (confirmar == "bloqueo") Button(
                onClick = { kiosco.quitarBloqueoTotal(); confirmar = null },
                colors = peligro, content = ComposableSingletonsPantallasKt.siQuitarBloqueo,
            )
            OutlinedButton(onClick = { confirmar = "vinculo" }) { DesvincularLabel(colores)(this) }
            // The unlink runs as a coroutine in the menu's scope, and desvincularCaja receives
            // alCerrar along with the register.
            if (confirmar == "vinculo") Button(
                onClick = { alcance.launch { desvincularCaja(caja, alCerrar) } },
                colors = peligro, content = ComposableSingletonsPantallasKt.siDesvincular,
            )
        }
        // Shown both before and after unlocking, so the technician can leave without entering the
        // code.
        TextButton(onClick = alCerrar, content = ComposableSingletonsPantallasKt.volverALaCaja)
    }
}
