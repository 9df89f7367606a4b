package ar.com.garnono.ventas.caja

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Todo lo que necesita saber la caja: configuración, cajero logueado, carrito, el punto-99
 * y las acciones.
 */
class Caja(
    private val base: Base,
    private val nube: Nube,
) {
    // --- vinculación ---
    var vinculada by mutableStateOf(base.dato("token") != null)
        private set
    /** Motivo por el que se perdió el vínculo, si lo hubo. */
    var avisoVinculo by mutableStateOf<String?>(null)

    // --- configuración y cajero ---
    var config by mutableStateOf<Config?>(null)
        private set
    var cajero by mutableStateOf<Cajero?>(null)
        private set

    // --- sincronización ---
    var sincronizando by mutableStateOf(false)
    var ultimaSincronizacion by mutableStateOf<Long?>(null)
    var errorSincronizacion by mutableStateOf<String?>(null)
    /** Ventas todavía sin subir a la nube. */
    var pendientes by mutableIntStateOf(base.pendientes())
    /** Productos precargados localmente. */
    var productosCargados by mutableIntStateOf(base.cantidadProductos())

    // --- carrito ---
    val renglones = mutableStateListOf<Renglon>()
    var oscuro by mutableStateOf(base.dato("oscuro") == "si")
        private set
    var punto99 by mutableStateOf(false)
    var aviso by mutableStateOf<String?>(null)
    /** Último ticket cobrado. */
    var ultima by mutableStateOf<VentaHecha?>(null)

    /** Intentos fallidos: legajo → (cantidad, bloqueado hasta). */
    private val fallas = mutableMapOf<Long, Pair<Int, Long>>()

    /** Se llama después de vincular y de cobrar. */
    var alCambiar: () -> Unit = {}

    /** Última vez que hubo actividad (modo quieto: más abajo). */
    var ultimoMovimiento: Long = System.currentTimeMillis()
    /**
     * Idle means empty cart, no ticket shown and more than 60 s without activity.
     */
    fun quieta(): Boolean =
        renglones.isEmpty() && ultima == null &&
            System.currentTimeMillis() - ultimoMovimiento > 60_000L

    init {
        // Restaurar config guardada: la caja arranca operable aun sin red.
        base.dato("config")?.let { json ->
            try {
                aplicar(Config.desde(JSONObject(json)))
            } catch (_: Exception) {
                // A stored config that fails to parse is deleted so the next start doesn't fail
                // again.
                base.guardarDato("config", null)
            }
        }
        val legajo = base.dato("cajero_id")?.toLongOrNull()
        // The cajero is only restored if they are still in the config; without config, nobody is
        // logged in.
        cajero = config?.cajeros?.find { it.id == legajo }
    }

    val total: Long get() = renglones.sumOf { it.subtotal }

    fun cambiarTema() {
        oscuro = !oscuro
        // The light theme is stored as a missing key.
        base.guardarDato("oscuro", if (oscuro) "si" else null)
    }

    // --- vinculación / sync ---

    /** null = vinculada; si no, el mensaje de error. Si cambia el comercio, limpia todo lo ajeno. */
    suspend fun vincular(codigo: String, equipo: String): String? {
        return try {
            val r = withContext(Dispatchers.IO) { nube.vincular(codigo, equipo) }
            val comercio = r.getJSONObject("comercio").getLong("id")
            val antes = base.dato("comercio_id")?.toLongOrNull()
            // The catalog is wiped only when a previous comercio is known and differs; a first
            // link keeps it.
            if (antes != null && antes != comercio) {
                withContext(Dispatchers.IO) { base.borrarCatalogo() }
                config = null
                cajero = null
                productosCargados = 0
            }
            base.guardarDato("comercio_id", comercio.toString())
            base.guardarDato("token", r.getString("token"))
            vinculada = true
            avisoVinculo = null
            alCambiar()
            null
        } catch (e: ErrorNube) {
            e.message
        } catch (e: Exception) {
            "No se pudo vincular: ${e.message}"
        }
    }

    fun olvidarVinculo(motivo: String?) {
        base.guardarDato("token", null)
        vinculada = false
        avisoVinculo = motivo
        // With a sale in progress the cajero stays in until it is finished or cancelled.
        if (renglones.isEmpty()) salir()
    }

    /** Le avisa a la nube y olvida el vínculo. */
    suspend fun desvincular(): String? {
        val aviso = try {
            withContext(Dispatchers.IO) { nube.desvincular() }
            null
        } catch (_: SinVinculo) {
            null
        } catch (e: Exception) {
            "No hubo conexión con la nube: desvinculala también desde el celular (Ajustes › Cajas) para liberar el número."
        }
        // The local link is dropped even when the cloud could not be reached.
        olvidarVinculo(null)
        return aviso
    }

    // --- config ---

    fun aplicar(nueva: Config) {
        config = nueva
        // If the config turns punto-99 off, the active toggle is turned off too.
        if (!nueva.punto99) punto99 = false
        // Si borraron al cajero o le cambiaron la clave, sale (salvo con una venta a medio
        // cargar); si no, toma los datos nuevos.
        cajero?.let { mio ->
            val igual = nueva.cajeros.find { it.id == mio.id }
            // With items loaded the cajero stays in, keeping the old hash, and is logged out on the
            // next aplicar once the cart is empty.
            if (igual == null || igual.claveHash != mio.claveHash) {
                if (renglones.isNotEmpty()) {
                    if (igual != null) cajero = igual.copy(claveHash = mio.claveHash)
                } else salir()
            } else cajero = igual
        }
    }

    // --- cajero ---

    /** null = ok; si no, el mensaje de error (clave mal, bloqueada…). */
    suspend fun ingresar(quien: Cajero, clave: String): String? {
        val ahora = System.currentTimeMillis()
        val intento = fallas[quien.id] ?: (0 to 0L)
        // Checked before hashing, so a locked cajero costs no verification.
        if (intento.first >= 5 && ahora < intento.second) {
            // Rounds up so the message never says 0: 1500 ms left gives 2 seconds.
            val segundos = (intento.second - ahora) / 1000 + 1
            return "Demasiados intentos. Esperá $segundos segundos."
        }
        // Password verification runs off the main thread.
        val valida = withContext(Dispatchers.Default) { Claves.verificar(clave, quien.claveHash) }
        if (!valida) {
            // Each failure pushes the lock to 60 s from now, but it only applies once the count
            // reaches 5. A failure after a lock expires starts the count again at 1.
            val n = if (intento.first >= 5) 1 else intento.first + 1
            fallas[quien.id] = n to (ahora + 60_000L)
            return "Contraseña incorrecta."
        }
        fallas.remove(quien.id)
        cajero = quien
        base.guardarDato("cajero_id", quien.id.toString())
        aviso = null
        return null
    }

    fun salir() {
        if (renglones.isNotEmpty()) {
            aviso = "Terminá o cancelá la venta antes de salir."
            return
        }
        cajero = null
        punto99 = false
        aviso = null
        base.guardarDato("cajero_id", null)
    }

    // --- carrito ---

    fun escanear(codigo: String) {
        // Etiqueta de balanza primero…
        Etiquetas.interpretar(codigo, config?.etiquetas ?: emptyList()) { cod ->
            base.productoPorBalanza(cod)?.let { ProductoBalanza(it.id, it.nombre, it.precio, it.iva) }
        }?.let { etiqueta ->
            if (!etiqueta.ok) {
                aviso = etiqueta.mensaje
                return
            }
            // These !! assume an ok label always brings producto and cobra; otherwise they throw
            // NullPointerException.
            val p = etiqueta.producto!!
            aviso = null
            renglones += Renglon(
                nombre = p.nombre,
                detalle = etiqueta.pesoGramos?.let { "${kilos(it)} kg · etiqueta de balanza" }
                    ?: "Etiqueta de balanza",
                precio = etiqueta.cobra!!,
                cantidad = 1,
                libre = false,
                iva = p.iva,
                fijo = true,
                productoId = p.id,
                codigo = codigo,
                pesoGramos = etiqueta.pesoGramos,
            )
            return
        }
        // …y códigos comunes contra los productos precargados.
        val producto = base.productoPorCodigo(codigo)
        if (producto == null) {
            // An empty catalog gets a different message, since any code would fail.
            aviso = if (productosCargados == 0)
                "Todavía no bajaron los productos de la nube. Revisá la conexión."
            else "No hay un producto con el código $codigo"
            return
        }
        // Weighed products need the scale label for their price, not the plain code.
        if (producto.pesable) {
            aviso = "${producto.nombre} se vende por peso: leé la etiqueta de la balanza."
            return
        }
        aviso = null
        // Only normal product lines are merged. Libre and balanza lines always get their own line
        // because each carries its own price.
        val existente = renglones.firstOrNull {
            !it.libre && !it.fijo && it.productoId == producto.id
        }
        if (existente != null) existente.cantidad += 1
        else renglones += Renglon(
            nombre = producto.nombre,
            detalle = producto.codigo.orEmpty(),
            precio = producto.precio,
            cantidad = 1,
            libre = false,
            iva = producto.iva,
            productoId = producto.id,
            codigo = producto.codigo,
        )
    }

    fun ventaLibre(departamento: Departamento, importe: Long) {
        // Zero or negative amounts are ignored.
        if (importe <= 0) return
        aviso = null
        renglones += Renglon(
            nombre = departamento.nombre,
            detalle = "Venta libre",
            precio = importe,
            cantidad = 1,
            iva = departamento.iva,
            libre = true,
            departamentoId = departamento.id,
        )
    }

    fun cambiar(renglon: Renglon, delta: Int) {
        val nueva = renglon.cantidad + delta
        // A fixed balanza line is removed instead of changing its quantity.
        if (nueva <= 0 || renglon.fijo) renglones.remove(renglon) else renglon.cantidad = nueva
    }

    /**
     * Porcentaje de recargo del medio de pago, según la config (0 si no hay). El total
     * cobrado es el total del ticket + el recargo.
     */
    fun porcentaje(medio: Medio): Double = config?.recargos?.get(medio) ?: 0.0

    /**
     * Percentage of the ticket total rounded HALF_UP to a whole unit: 1234 at 1.5 % is 18.51, so
     * 19.
     */
    fun recargo(medio: Medio): Long =
        BigDecimal(total)
            .multiply(BigDecimal.valueOf(porcentaje(medio)))
            .divide(BigDecimal(100))
            .setScale(0, RoundingMode.HALF_UP)
            .toLong()

    fun cobrar(medio: Medio) {
        if (renglones.isEmpty() || cajero == null) return
        // Without a known comercio, charging silently does nothing.
        val comercioId = config?.comercioId ?: base.dato("comercio_id")?.toLongOrNull() ?: return
        // The punto-99 toggle only counts if the current config still allows it.
        val es99 = punto99 && config?.punto99 == true
        val totalTicket = total
        val recargo = recargo(medio)
        val totalCobrado = totalTicket + recargo
        val numero = base.siguienteNumero(es99)
        val uuid = UUID.randomUUID().toString()
        val fecha = OffsetDateTime.now().toString()

        // El recargo se declara aparte y va sobre el total del ticket; el total es la suma.
        val venta = JSONObject()
        venta.put("uuid", uuid)
        venta.put("numero", numero)
        venta.put("punto99", es99)
        venta.put("fecha", fecha)
        venta.put("cajero_id", cajero!!.id)
        venta.put("cajero", cajero!!.nombre)
        venta.put("renglones", JSONArray().also { a -> renglones.forEach { a.put(it.aJson()) } })
        // A single payment whose importe already includes the surcharge.
        venta.put("pagos", JSONArray().put(JSONObject().put("medio", medio.name).put("importe", totalCobrado).put("recargo", recargo)))
        venta.put("recargo", recargo)
        venta.put("descuento", 0)
        venta.put("total", totalCobrado)

        // The sale is stored locally before the cart is cleared; uploading is counted via
        // pendientes.
        base.guardarVenta(uuid, comercioId, numero, es99, fecha, totalCobrado, venta.toString())
        ultima = VentaHecha(numero, totalTicket, recargo, medio, es99)
        renglones.clear()
        punto99 = false
        aviso = null
        pendientes = base.pendientes()
        // Re-applies the config now that the cart is empty: a cajero kept in during the sale after
        // being deleted or having the password changed is logged out here.
        config?.let { aplicar(it) }
        alCambiar()
    }

    /** Descarta la venta en curso sin cobrar. */
    fun cancelar() {
        renglones.clear()
        punto99 = false
        aviso = null
        // Same as after charging: with the cart empty, a cajero whose password changed or who was
        // deleted is logged out now.
        config?.let { aplicar(it) }
    }
}
