// Stand-in for the caja's updates server: GET /api/caja/version tells the newest version (codigo, version,
// sha256, url) and its url serves the file. Not the real server; the file is not a real apk.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

class ServidorActualizaciones(
    codigo: Int,
    version: String,
    archivo: ByteArray = "caja $version".toByteArray(),
    /** El hash que se anuncia; por defecto, el del archivo. */
    sha256: String = MessageDigest.getInstance("SHA-256").digest(archivo).joinToString("") { "%02x".format(it) },
) : AutoCloseable {

    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Lo que la caja usa como propiedad caja.actualizaciones. */
    val direccion: String get() = "http://127.0.0.1:${servidor.address.port}"

    init {
        val url = "/descargas/caja-$codigo.apk"
        val anuncio = JSONObject().put("codigo", codigo).put("version", version).put("sha256", sha256).put("url", url)
        servidor.createContext("/api/caja/version") { it.responder(anuncio.toString().toByteArray()) }
        servidor.createContext(url) { it.responder(archivo) }
        servidor.start()
    }

    private fun com.sun.net.httpserver.HttpExchange.responder(bytes: ByteArray) {
        sendResponseHeaders(200, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    override fun close() = servidor.stop(0)
}
