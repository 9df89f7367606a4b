package ar.com.garnono.ventas.caja

import androidx.compose.runtime.mutableIntStateOf

// Un renglón de la venta; la cantidad es estado observable para que la UI
// se recomponga al cambiarla.
class Renglon(
    val nombre: String,
    val detalle: String,
    val precio: Long,
    cantidad: Int,
    val libre: Boolean,
    val iva: Double,
    val fijo: Boolean = false,
    val productoId: Long? = null,
    val departamentoId: Long? = null,
    val codigo: String? = null,
    val pesoGramos: Long? = null,
) {
    private val cantidadEstado = mutableIntStateOf(cantidad)

    var cantidad: Int
        get() = cantidadEstado.intValue
        set(valor) { cantidadEstado.intValue = valor }

    /**
     * Long times Int gives a Long, e.g. precio 1500 and cantidad 3 give 4500.
     */
    val subtotal: Long get() = precio * cantidad

    /** El renglón como json, con cantidad, precio e importe (precio por cantidad). */
    fun aJson() = org.json.JSONObject().apply {
        // org.json drops a key put with null, so absent ids, codigo or peso are omitted.
        put("producto_id", productoId)
        put("departamento_id", departamentoId)
        put("codigo", codigo)
        put("nombre", nombre)
        put("cantidad", cantidad)
        put("precio", precio)
        put("importe", subtotal)
        put("iva", iva)
        put("peso_gramos", pesoGramos)
    }
}
