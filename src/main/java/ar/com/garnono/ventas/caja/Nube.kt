/*
 * Sends synchronous HTTP requests with JSON bodies and blocks the calling thread. Every endpoint
 * goes through pedir. It opens direccion plus the route, sets timeouts and headers, and adds a
 * Bearer token from llave unless conLlave is false. It then writes the optional body, reads the
 * response, and turns failures into ErrorNube or SinVinculo.
 */
package ar.com.garnono.ventas.caja

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Cliente de la nube. Llamadas crudas y síncronas. */
class Nube(private val llave: () -> String?) {

    /** La dirección de la nube; la propiedad caja.nube la cambia (pruebas, nube local). */
    private val direccion = System.getProperty("caja.nube", BuildConfig.NUBE)

    /** Vincula la caja con un código; este pedido va sin llave. */
    fun vincular(codigo: String, equipo: String): JSONObject =
        pedir("POST", "/api/caja/vincular", JSONObject().put("codigo", codigo).put("equipo", equipo).toString(), conLlave = false)

    fun config(): JSONObject = pedir("GET", "/api/caja/config")

    /**
     * productos and clientes page through results using despues_id and an optional desde cut.
     */
    fun productos(desde: String?, despuesId: Long): JSONObject =
        pedir("GET", "/api/caja/productos${consulta(desde, despuesId)}")

    fun clientes(desde: String?, despuesId: Long): JSONObject =
        pedir("GET", "/api/caja/clientes${consulta(desde, despuesId)}")

    fun subirVentas(ventas: JSONArray): JSONObject =
        pedir("POST", "/api/caja/ventas", JSONObject().put("ventas", ventas).toString())

    fun desvincular() {
        // The "{}" body makes this a JSON POST, and the reply is discarded.
        pedir("POST", "/api/caja/desvincular", "{}")
    }

    private fun consulta(desde: String?, despuesId: Long): String {
        // For desde "a b" and despuesId 40, the query is "?despues_id=40&desde=a+b". With desde
        // null it is "?despues_id=40".
        val partes = mutableListOf("despues_id=$despuesId")
        // "desde" es opcional: solo se manda si hay un corte previo.
        if (desde != null) partes.add("desde=" + URLEncoder.encode(desde, "UTF-8"))
        return "?" + partes.joinToString("&")
    }

    private fun pedir(metodo: String, ruta: String, cuerpo: String? = null, conLlave: Boolean = true): JSONObject {
        val conexion = try {
            // A malformed address raises MalformedURLException, an IOException, so it is also
            // reported as no connection.
            URL(direccion + ruta).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            throw ErrorNube(0, "Sin conexión con la nube.")
        }
        try {
            conexion.requestMethod = metodo
            // Both values are in milliseconds: 15 s to connect and 60 s to read.
            conexion.connectTimeout = 15000
            conexion.readTimeout = 60000
            conexion.setRequestProperty("Accept", "application/json")
            conexion.setRequestProperty("User-Agent", "SoftVentas-Caja/${BuildConfig.VERSION_NAME}")
            conexion.setRequestProperty("X-SoftVentas-Version", BuildConfig.VERSION_NAME)
            if (conLlave) {
                // A missing token stops the call before anything is sent, and finally still
                // disconnects.
                val token = llave() ?: throw SinVinculo()
                conexion.setRequestProperty("Authorization", "Bearer $token")
            }
            if (cuerpo != null) {
                conexion.doOutput = true
                conexion.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conexion.outputStream.use { it.write(cuerpo.toByteArray()) }
            }
            // Reading responseCode is what sends the request and waits for the status.
            val codigo = conexion.responseCode
            // errorStream may be null, and then the text is empty.
            val stream = if (codigo < 400) conexion.inputStream else conexion.errorStream
            val texto = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // Con llave, un 401 significa que la caja perdió el vínculo.
            if (codigo == 401 && conLlave) throw SinVinculo()
            if (codigo !in 200..299) {
                // The message comes from the body's "detail" field. If the body is not JSON, for
                // example a 500 HTML page, the message is "La nube contestó con un error (500).".
                val detalle = try { JSONObject(texto).optString("detail").ifEmpty { null } } catch (_: Exception) { null }
                throw ErrorNube(codigo, detalle ?: "La nube contestó con un error ($codigo).")
            }
            return JSONObject(texto)
        } catch (e: IOException) {
            throw ErrorNube(0, "Sin conexión con la nube.")
        } finally {
            conexion.disconnect()
        }
    }
}
