package ar.com.garnono.ventas.caja

/** Un diseño de etiqueta tal como lo cargó el comercio en la balanza. */
data class DisenoEtiqueta(
    val nombre: String,
    val bandera: String,
    val campos: List<CampoEtiqueta>,
    val topePesoGramos: Int,
) {
    /** Largo de la cadena completa, verificador incluido. */
    val largo: Int get() = bandera.length + campos.sumOf { it.digitos } + 1
}
