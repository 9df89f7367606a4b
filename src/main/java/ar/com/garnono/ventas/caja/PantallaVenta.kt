/*
 * Builds the sale screen. The header shows the cashier, the status block, the theme toggle,
 * technician and logout. Below it, the ticket in progress sits at the left with its total, and the
 * right panel has one of three modes: manual code entry, an amount for a free sale in a
 * department, or the default buttons that open either. The punto 99 switch, one payment button per
 * Medio and cancel follow. While caja.ultima holds a finished sale, its Ticket replaces all of
 * this until a new sale is requested.
 */
package ar.com.garnono.ventas.caja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.RoundingMode

/** La venta: el ticket en curso a la izquierda; códigos, venta libre y cobro a la derecha. */
@Composable
internal fun PantallaVenta(caja: Caja, kiosco: Kiosco, actualizador: Actualizador, alTecnico: () -> Unit) {
    val colores = MaterialTheme.colorScheme
    // The local variables aMano, codigo, departamento and importe drive the right panel. aMano
    // takes precedence over a chosen department in the when below.
    var aMano by remember { mutableStateOf(false) }
    var codigo by remember { mutableStateOf("") }
    var departamento by remember { mutableStateOf<Departamento?>(null) }
    var importe by remember { mutableStateOf("") }
    val config = caja.config
    val renglones = caja.renglones
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                // Falls back to an empty name when no cashier is set.
                Text("Atiende ${caja.cajero?.nombre.orEmpty()}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                EstadoCaja(caja, actualizador)
            }
            // The icon and label show the theme the tap switches to, so a dark screen shows the
            // sun and "Tema claro".
            TextButton(onClick = { caja.cambiarTema() }) {
                Icon(
                    painterResource(if (caja.oscuro) R.drawable.ic_sol else R.drawable.ic_luna),
                    null,
                    tint = Color.Unspecified,
                )
                Spacer(Modifier.width(ButtonDefaults.IconSpacing))
                Text(if (caja.oscuro) "Tema claro" else "Tema oscuro")
            }
            TextButton(onClick = alTecnico) { Text("Técnico") }
            TextButton(onClick = { caja.salir() }) {
                Icon(painterResource(R.drawable.ic_salir), null, tint = Color.Unspecified)
                Spacer(Modifier.width(ButtonDefaults.IconSpacing))
                Text("Salir")
            }
        }
        caja.aviso?.let { Text(it, color = colores.error, fontSize = 16.sp) }
        val ultima = caja.ultima
        // While a finished sale is shown, return@Column skips the rest of the column: no ticket in
        // progress, no payment buttons. Clearing caja.ultima brings them back.
        if (ultima != null) {
            Ticket(ultima) { caja.ultima = null }
            return@Column
        }
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(Modifier.weight(1.4f)) {
                // Takes all the height above the total, so the total stays visible and only the
                // lines scroll.
                LazyColumn(Modifier.weight(1f)) {
                    // Each line is keyed by its hashCode through RenglonClave, and rendered by
                    // RenglonItem with access to caja.
                    items(
                        renglones.size,
                        key = RenglonClave({ it.hashCode() }, renglones),
                        contentType = RenglonTipo(RenglonSinTipo, renglones),
                    ) { i -> RenglonItem(renglones, caja)(this, i) }
                }
                Text("Total ${pesos(caja.total)}", fontSize = 30.sp, fontWeight = FontWeight.Bold)
            }
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val dep = departamento
                when {
                    aMano -> {
                        OutlinedTextField(codigo, { codigo = it }, label = { Text("Código") }, singleLine = true)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The code is trimmed before scanning, and the button stays disabled
                            // for a blank field. After a confirm the field is emptied but stays
                            // open for the next code.
                            Button(enabled = codigo.isNotBlank(), onClick = {
                                caja.escanear(codigo.trim())
                                codigo = ""
                            }, content = ComposableSingletonsPantallasKt.confirmar)
                            OutlinedButton(onClick = { codigo = ""; aMano = false }, content = ComposableSingletonsPantallasKt.cerrar)
                        }
                    }
                    dep != null -> {
                        OutlinedTextField(
                            importe, { importe = it },
                            label = { Text("Importe de ${dep.nombre}") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = {
                                // Pesos con coma o punto decimal, a centavos.
                                importe.replace(',', '.').toBigDecimalOrNull()?.let {
                                    // Example: "12,345" becomes 12.345, then 1234.5 after moving
                                    // the point, and HALF_UP rounds it to 1235. Text that does not
                                    // parse adds nothing, yet the field and the department are
                                    // still cleared below.
                                    caja.ventaLibre(dep, it.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toLong())
                                }
                                importe = ""
                                departamento = null
                            }, content = ComposableSingletonsPantallasKt.confirmar)
                            // Leaves the department mode without adding anything.
                            OutlinedButton(onClick = { importe = ""; departamento = null }, content = ComposableSingletonsPantallasKt.volver)
                        }
                    }
                    else -> {
                        OutlinedButton(onClick = { aMano = true }, content = ComposableSingletonsPantallasKt.codigoAMano)
                        // One free-sale button per department. With no configuration, only the
                        // manual-code button remains.
                        config?.departamentos?.forEach { d ->
                            OutlinedButton(onClick = { departamento = d }) { Text("Venta libre: ${d.nombre}") }
                        }
                    }
                }
                // Offered only when the configuration enables punto 99. The whole row is
                // toggleable, and the Switch gets a null handler, so taps land on the row.
                if (config?.punto99 == true) Row(
                    Modifier.toggleable(caja.punto99) { caja.punto99 = it },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Switch(caja.punto99, null)
                    Text("Punto 99")
                }
                // One button per Medio in declaration order, each in its own color. All are
                // disabled while the ticket is empty.
                Medio.entries.forEach { medio ->
                    Button(
                        onClick = { caja.cobrar(medio) },
                        enabled = renglones.isNotEmpty(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(medio.color), contentColor = Color.White),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(painterResource(medio.icono), null, Modifier.size(24.dp), tint = Color.Unspecified)
                        Spacer(Modifier.width(8.dp))
                        Text(medio.titulo, Modifier.weight(1f), fontSize = 17.sp)
                        // The surcharge badge is hidden only when caja.porcentaje returns exactly
                        // 0.0.
                        val recargo = caja.porcentaje(medio)
                        if (recargo != 0.0) Text("+${porcentajeTexto(recargo)} %")
                    }
                }
                // Disabled on an empty ticket, like the payment buttons.
                OutlinedButton(
                    onClick = { caja.cancelar() },
                    enabled = renglones.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsPantallasKt.cancelarVenta,
                )
            }
        }
    }
}

/** Un renglón del ticket: − y + cambian la cantidad; uno de balanza solo se quita. */
@Composable
internal fun FilaRenglon(renglon: Renglon, onCantidad: (Int) -> Unit) {
    // onCantidad receives a change of −1 or +1, not the new quantity.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(renglon.nombre, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            Text(renglon.detalle, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Always shown, so every line can be reduced, including those where "+" is hidden.
        OutlinedButton(onClick = { onCantidad(-1) }) { Text("−") }
        Text("${renglon.cantidad}", fontSize = 18.sp)
        // Lines marked fijo get no "+", so they can only go down.
        if (!renglon.fijo) OutlinedButton(onClick = { onCantidad(1) }) { Text("+") }
        // Fixed width and right alignment keep subtotals in a column across lines.
        Text(pesos(renglon.subtotal), Modifier.width(110.dp), fontSize = 18.sp, textAlign = TextAlign.End)
    }
}

/** El ticket recién cobrado, hasta que se pide una venta nueva. */
@Composable
private fun Ticket(venta: VentaHecha, alNueva: () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Venta N° ${venta.numero}", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // Marked only for sales flagged noFiscal.
        if (venta.noFiscal) Text("No fiscal (punto 99)", fontSize = 18.sp)
        Text("Productos: ${pesos(venta.productos)}", fontSize = 18.sp)
        // The surcharge line appears only when the surcharge amount is non-zero.
        if (venta.recargo != 0L) Text("Recargo ${venta.medio.titulo}: ${pesos(venta.recargo)}", fontSize = 18.sp)
        Text("Total: ${pesos(venta.total)}", fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("Cobrado con ${venta.medio.titulo}", fontSize = 18.sp)
        Button(onClick = alNueva, content = ComposableSingletonsPantallasKt.nuevaVenta)
    }
}
