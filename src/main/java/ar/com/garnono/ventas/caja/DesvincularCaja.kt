package ar.com.garnono.ventas.caja

/** Desvincula la caja, deja el resultado como aviso del vínculo y cierra el menú. */
internal suspend fun desvincularCaja(
    caja: Caja,
    alCerrar: () -> Unit,
) {
    // The menu closes only after desvincular returns, and stays open if it throws.
    caja.avisoVinculo = caja.desvincular()
    alCerrar()
}
