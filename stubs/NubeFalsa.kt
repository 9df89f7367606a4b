// Stand-in for the shop's cloud: a small real HTTP server on 127.0.0.1 with the calls that Nube makes
// (vincular, config, productos, clientes, ventas, desvincular), seeded from nube.json. Not the real cloud.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class NubeFalsa(private val datos: JSONObject = semilla()) : AutoCloseable {

    private val codigos = datos.getJSONArray("codigos").let { a -> (0 until a.length()).map { a.getString(it) }.toMutableSet() }
    private val tokens = mutableSetOf<String>()
    private val recibidas = linkedMapOf<String, JSONObject>()
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Lo que la caja usa como propiedad caja.nube. */
    val direccion: String get() = "http://127.0.0.1:${servidor.address.port}"

    /** Las ventas recibidas, por uuid. */
    val ventas: List<JSONObject> get() = synchronized(this) { recibidas.values.toList() }

    /** Cuántas cajas tienen hoy un token válido. */
    val vinculadas: Int get() = synchronized(this) { tokens.size }

    init {
        servidor.createContext("/api/caja/") { pedido ->
            val (codigo, respuesta) = try {
                synchronized(this) { atender(pedido) }
            } catch (e: Exception) {
                400 to error("Pedido inválido: ${e.message}")
            }
            val bytes = respuesta.toString().toByteArray()
            pedido.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            pedido.sendResponseHeaders(codigo, bytes.size.toLong())
            pedido.responseBody.use { it.write(bytes) }
        }
        servidor.start()
    }

    private fun atender(pedido: HttpExchange): Pair<Int, JSONObject> {
        val ruta = pedido.requestURI.path
        val cuerpo = pedido.requestBody.bufferedReader().use { it.readText() }
        if (ruta == "/api/caja/vincular") {
            // Un código sirve una sola vez.
            if (!codigos.remove(JSONObject(cuerpo).optString("codigo").trim())) {
                return 400 to error("El código no existe o ya se usó. Generá uno nuevo en el celular.")
            }
            val token = UUID.randomUUID().toString()
            tokens += token
            return 200 to JSONObject().put("token", token).put("comercio", datos.getJSONObject("comercio"))
        }
        val token = pedido.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token !in tokens) return 401 to error("Token desconocido o revocado.")
        val consulta = pedido.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        return when (ruta) {
            "/api/caja/config" -> 200 to JSONObject(datos, arrayOf("cajeros", "departamentos", "recargos", "punto99", "etiquetas"))
                .put("comercio_id", datos.getJSONObject("comercio").getLong("id"))
                .put("ahora", OffsetDateTime.now(ZoneOffset.UTC).toString())
            "/api/caja/productos" -> 200 to pagina("productos", consulta)
            "/api/caja/clientes" -> 200 to pagina("clientes", consulta)
            "/api/caja/ventas" -> {
                val ventas = JSONObject(cuerpo).getJSONArray("ventas")
                val uuids = JSONArray()
                for (i in 0 until ventas.length()) {
                    val venta = ventas.getJSONObject(i)
                    recibidas[venta.getString("uuid")] = venta
                    uuids.put(venta.getString("uuid"))
                }
                200 to JSONObject().put("recibidas", uuids)
            }
            "/api/caja/desvincular" -> {
                tokens -= token!!
                200 to JSONObject()
            }
            else -> 404 to error("No existe $ruta.")
        }
    }

    /** Lo cambiado desde `desde`, por id creciente después de `despues_id`, de a POR_PAGINA. */
    private fun pagina(campo: String, consulta: Map<String, String>): JSONObject {
        val desde = consulta["desde"]
        val despuesId = consulta["despues_id"]?.toLong() ?: 0L
        val todos = datos.getJSONArray(campo)
        val cambiados = (0 until todos.length()).map { todos.getJSONObject(it) }
            .filter { desde == null || !OffsetDateTime.parse(it.getString("cambiado")).isBefore(OffsetDateTime.parse(desde)) }
            .filter { it.getLong("id") > despuesId }
            .sortedBy { it.getLong("id") }
        val pagina = cambiados.take(POR_PAGINA)
        val mas = cambiados.size > pagina.size
        return JSONObject()
            .put(campo, JSONArray(pagina))
            .put("mas", mas)
            .put("siguiente", if (!mas) JSONObject.NULL
                else JSONObject().put("desde", desde ?: JSONObject.NULL).put("despues_id", pagina.last().getLong("id")))
    }

    private fun error(detalle: String) = JSONObject().put("detail", detalle)

    override fun close() = servidor.stop(0)

    companion object {
        const val POR_PAGINA = 2

        fun semilla() = JSONObject(NubeFalsa::class.java.getResource("/nube.json")!!.readText())
    }
}
