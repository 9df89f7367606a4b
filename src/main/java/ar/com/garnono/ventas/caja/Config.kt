/*
 * Turns the configuration JSON sent by the cloud into a Config. The ids, names, users, hashes, VAT
 * rates and label fields are read with get*, so a missing or mistyped value throws JSONException
 * and no Config is produced. The lists, the surcharge object and punto99 are optional and fall
 * back to empty or false.
 */
package ar.com.garnono.ventas.caja

import org.json.JSONArray
import org.json.JSONObject

/** La configuración que manda la nube: cajeros, departamentos, recargos, punto 99 y etiquetas. */
data class Config(
    val comercioId: Long,
    val cajeros: List<Cajero>,
    val departamentos: List<Departamento>,
    /** Recargo en porcentaje por medio de pago; los medios sin recargo no figuran. */
    val recargos: Map<Medio, Double>,
    val punto99: Boolean,
    val etiquetas: List<DisenoEtiqueta>,
) {
    companion object {
        fun desde(json: JSONObject): Config {
            val recargos = json.optJSONObject("recargos") ?: JSONObject()
            return Config(
                comercioId = json.getLong("comercio_id"),
                cajeros = json.lista("cajeros") {
                    Cajero(it.getLong("id"), it.getString("nombre"), it.getString("usuario"), it.getString("clave_hash"))
                },
                departamentos = json.lista("departamentos") {
                    Departamento(it.getLong("id"), it.getString("nombre"), it.getDouble("iva"))
                },
                // Un medio que esta versión no conoce se ignora.
                recargos = Medio.entries.filter { recargos.has(it.name) }.associateWith { recargos.getDouble(it.name) },
                punto99 = json.optBoolean("punto99"),
                etiquetas = json.lista("etiquetas") { e ->
                    DisenoEtiqueta(
                        e.getString("nombre"),
                        e.getString("bandera"),
                        e.lista("campos") { CampoEtiqueta(it.getString("tipo"), it.getInt("digitos"), it.getInt("decimales")) },
                        e.getInt("tope_peso_gramos"),
                    )
                },
            )
        }

        /**
         * A missing key, or one that is not an array, gives an empty list. Every element must be
         * an object, or getJSONObject throws.
         */
        private fun <T> JSONObject.lista(clave: String, leer: (JSONObject) -> T): List<T> {
            val arreglo = optJSONArray(clave) ?: JSONArray()
            return (0 until arreglo.length()).map { leer(arreglo.getJSONObject(it)) }
        }
    }
}
