package ar.com.garnono.ventas.caja

/** Lo que informó la balanza, ya resuelto contra el catálogo. */
data class LecturaEtiqueta(
    val ok: Boolean,
    val mensaje: String,
    /** Nombre del diseño que coincidió con el código. */
    val diseno: String,
    val codigoProducto: String? = null,
    val producto: ProductoBalanza? = null,
    val pesoGramos: Long? = null,
    val precioKilo: Long? = null,
    val cobra: Long? = null,
)
