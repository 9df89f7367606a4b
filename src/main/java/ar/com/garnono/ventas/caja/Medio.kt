package ar.com.garnono.ventas.caja

/**
 * Medios de pago que ofrece la caja, con la etiqueta, el color y el ícono
 * que ve el cajero.
 */
enum class Medio(val titulo: String, val color: Long, @androidx.annotation.DrawableRes val icono: Int) {
    /**
     * Colors are ARGB with alpha FF, fully opaque. entries() follows this order.
     */
    EFECTIVO("Efectivo", 0xFF1B873F, R.drawable.ic_efectivo),
    DEBITO("Débito", 0xFF1D4ED8, R.drawable.ic_debito),
    CREDITO("Crédito", 0xFF7C3AED, R.drawable.ic_credito),
    MERCADO_PAGO("Mercado Pago QR", 0xFF0369A1, R.drawable.ic_qr),
    TRANSFERENCIA("Transferencia", 0xFF0F766E, R.drawable.ic_transferencia),
    MODO("MODO", 0xFFBE185D, R.drawable.ic_modo);
}
