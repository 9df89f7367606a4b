package ar.com.garnono.ventas.caja

/** Departamento del comercio para la venta libre, con su alícuota de IVA. */
data class Departamento(val id: Long, val nombre: String, val iva: Double)
