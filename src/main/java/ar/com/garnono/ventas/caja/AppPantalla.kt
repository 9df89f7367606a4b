package ar.com.garnono.ventas.caja

import androidx.compose.runtime.Composable

/** Entre el vínculo con el técnico, el ingreso del cajero y la pantalla de venta. */
@Composable
internal fun AppPantalla(
    caja: Caja,
    alTecnico: () -> Unit,
    kiosco: Kiosco,
    actualizador: Actualizador,
    sincronizador: Sincronizador,
) = when {
    // Order matters: an unlinked caja shows the link screen even when a cajero is already set.
    !caja.vinculada -> PantallaVincular(caja = caja, alTecnico = alTecnico)
    // Linked but with no cajero, the caja goes to login before any sale.
    caja.cajero == null -> PantallaIngreso(caja, kiosco, actualizador, sincronizador, alTecnico)
    else -> PantallaVenta(caja, kiosco, actualizador, alTecnico = alTecnico)
}
