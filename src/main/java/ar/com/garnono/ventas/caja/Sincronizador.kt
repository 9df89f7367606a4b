package ar.com.garnono.ventas.caja

import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Mantiene la caja al día con la nube.
 *
 * Funciona de a vueltas: cada dos minutos y también cuando se pide una vuelta
 * con [ahora]. En cada vuelta primero sube las ventas que todavía no se mandaron
 * y después le pide a la nube la configuración y lo que cambió de productos y
 * clientes.
 *
 * Si una vuelta falla, queda un aviso en la caja.
 */
class Sincronizador(
    private val alcance: CoroutineScope,
    private val base: Base,
    private val caja: Caja,
    private val nube: Nube
) {
    /** Los pedidos repetidos se juntan en uno solo. */
    private val pedidos = Channel<Unit>(Channel.CONFLATED)

    fun empezar() {
        alcance.launch {
            while (isActive) {
                if (caja.vinculada) sincronizar()
                // Waits up to CADA_MS, or less if ahora() asked for a round. The channel is
                // conflated, so many requests give just one extra round.
                withTimeoutOrNull(CADA_MS) { pedidos.receive() }
            }
        }
    }

    /** Pide una vuelta apenas sea posible, sin esperar al ciclo. */
    fun ahora() {
        pedidos.trySend(Unit)
    }

    suspend fun sincronizar() {
        caja.sincronizando = true
        try {
            // Sales go up before anything comes down.
            withContext(Dispatchers.IO) { subirVentas() }
            val json = withContext(Dispatchers.IO) { nube.config() }
            val cfg = Config.desde(json)
            // The config is stored only after Config.desde has read it.
            withContext(Dispatchers.IO) { base.guardarDato("config", json.toString()) }
            caja.aplicar(cfg)
            val ahora = json.getString("ahora")
            withContext(Dispatchers.IO) {
                bajar("cursor_productos", ahora, nube::productos, "productos", base::guardarProductos)
                bajar("cursor_clientes", ahora, nube::clientes, "clientes", base::guardarClientes)
            }
            caja.productosCargados = withContext(Dispatchers.IO) { base.cantidadProductos() }
            caja.ultimaSincronizacion = System.currentTimeMillis()
            caja.errorSincronizacion = null
        } catch (_: SinVinculo) {
            // La caja fue desvinculada desde el celular: se olvida el vínculo.
            caja.olvidarVinculo("Esta caja fue desvinculada desde el celular. Para volver a usarla, vinculala con un código nuevo.")
        } catch (e: ErrorNube) {
            caja.errorSincronizacion = e.message
        } catch (e: Exception) {
            caja.errorSincronizacion = "Falló la sincronización: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            // Runs even when the round failed, so the pending count stays current.
            caja.pendientes = withContext(Dispatchers.IO) { base.pendientes() }
            caja.sincronizando = false
        }
    }

    private fun subirVentas() {
        // Without a stored comercio_id, no sales are uploaded.
        val comercio = base.dato("comercio_id")?.toLongOrNull() ?: return
        var pendientes: List<String>
        do {
            pendientes = base.ventasPendientes(comercio, 50)
            if (pendientes.isEmpty()) return
            val lote = JSONArray().also { arr -> pendientes.forEach { arr.put(JSONObject(it)) } }
            val respuesta = nube.subirVentas(lote)
            val recibidas = respuesta.getJSONArray("recibidas")
            val ids = (0 until recibidas.length()).map { recibidas.getString(it) }
            // If the cloud accepted nothing, stop here; those sales stay pending for the next
            // round.
            if (ids.isEmpty()) return // no aceptó nada: no entra en un bucle infinito
            base.marcarSubidas(ids)
        } while (true)
    }

    /**
     * Baja por páginas lo que cambió del recurso y recién entonces adelanta el
     * cursor, que se guarda 60 segundos antes del corte que mandó la nube.
     */
    private fun bajar(marca: String, ahora: String, pedir: (String?, Long) -> JSONObject, campo: String, guardar: (JSONArray) -> Unit) {
        var desde: String? = base.dato(marca)
        var despuesId = 0L
        while (true) {
            val pagina = pedir(desde, despuesId)
            guardar(pagina.getJSONArray(campo))
            val siguiente = pagina.optJSONObject("siguiente")
            if (!pagina.optBoolean("mas") || siguiente == null) break
            // The next page may send an explicit null desde.
            desde = if (siguiente.isNull("desde")) null else siguiente.getString("desde")
            despuesId = siguiente.getLong("despues_id")
        }
        // The cursor is stored 60 seconds before the cut-off the cloud sent, so changes near that
        // moment are fetched again next round. It only moves after every page is saved; if a page
        // fails, the exception skips this line and the old cursor stays.
        base.guardarDato(marca, OffsetDateTime.parse(ahora).minusSeconds(60).toString())
    }

    companion object {
        /**
         * 2 × 60 000 = 120 000 ms.
         */
        const val CADA_MS = 2 * 60_000L
    }
}
