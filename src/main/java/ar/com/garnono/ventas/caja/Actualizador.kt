package ar.com.garnono.ventas.caja

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Busca versiones nuevas, baja el apk al cacheDir verificando su hash
 * y lo instala cuando el kiosco está bloqueado y la caja quieta.
 */
internal class Actualizador(
    private val actividad: ComponentActivity,
    private val caja: Caja,
    private val kiosco: Kiosco,
) {
    var lista by mutableStateOf<VersionNueva?>(null)
        private set

    /** El servidor de actualizaciones; la propiedad caja.actualizaciones lo cambia. */
    private val servidor = System.getProperty("caja.actualizaciones", "https://actualizaciones.example")

    // Mientras no haya una versión lista, vuelve a mirar el servidor
    // cada REVISAR_CADA_MS; cada 30 segundos mira si puede instalarla.
    fun empezar() {
        actividad.lifecycleScope.launch {
            // Starting at zero makes the first pass check the server at once.
            var ultima = 0L
            while (isActive) {
                // Si la última instalación falló, se olvida la versión
                // para volver a revisarla.
                if (EstadoActualizacion.error != null && !EstadoActualizacion.instalando) {
                    lista = null
                }
                val ahora = System.currentTimeMillis()
                if (lista == null && ahora - ultima > REVISAR_CADA_MS) {
                    lista = try {
                        withContext(Dispatchers.IO) { revisar() }
                    } catch (e: Exception) {
                        null
                    }
                    // Updated even when the check failed or found nothing, so the next try waits a
                    // full interval.
                    ultima = ahora
                    // A version found again replaces the one that failed, and clears its error.
                    if (lista != null) EstadoActualizacion.error = null
                }
                // La versión nueva se baja sola, pero se instala solo
                // cuando el kiosco está bloqueado y la caja quieta.
                val nueva = lista
                if (nueva != null && !EstadoActualizacion.instalando
                    && kiosco.bloqueoTotal && caja.quieta()
                ) {
                    instalar(nueva)
                }
                delay(30_000L)
            }
        }
    }

    // "Instalar ahora": idempotente — si ya se está instalando, no hace
    // nada. PackageInstaller recibe el apk en MODE_FULL_INSTALL.
    fun instalar(nueva: VersionNueva) {
        if (EstadoActualizacion.instalando) return
        // Set before launching, so a second call returns at once; here it is cleared only on
        // failure.
        EstadoActualizacion.instalando = true
        EstadoActualizacion.error = null
        actividad.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { enviarAlInstalador(nueva.archivo) }
            } catch (e: Exception) {
                // Falló la preparación/entrega: libera el estado para
                // reintentar y deja el error a la vista.
                EstadoActualizacion.instalando = false
                EstadoActualizacion.error = "no se pudo preparar la versión ${nueva.version}."
            }
        }
    }

    // Devuelve la versión pendiente (descargada en el cacheDir).
    // Si no hay una mayor a la instalada, null.
    private fun revisar(): VersionNueva? {
        val json = JSONObject(leer("$servidor/api/caja/version"))
        val codigo = json.getInt("codigo")
        if (codigo <= BuildConfig.VERSION_CODE) return null
        // Lowercased to match the hex that sha256() produces.
        val sha = json.getString("sha256").lowercase()

        // El apk se guarda en el cacheDir con el código de versión en el nombre.
        val archivo = File(actividad.cacheDir, "caja-$codigo.apk")
        // A cached apk is reused only if its hash still matches; otherwise it is downloaded again.
        if (!archivo.isFile || sha256(archivo) != sha) {
            // Descarga a un parcial con nombre propio y recién después
            // renombra: así el apk final siempre es un archivo terminado
            // y verificado.
            val parcial = File(actividad.cacheDir, "caja-$codigo.parcial")
            bajar(servidor + json.getString("url"), parcial)
            if (sha256(parcial) != sha) {
                parcial.delete()
                return null
            }
            // The old apk goes first so the rename has a free target name.
            archivo.delete()
            if (!parcial.renameTo(archivo)) return null
        }
        // Keeps only the current apk; leftovers of other versions, including partial files, are
        // removed.
        actividad.cacheDir.listFiles()
            ?.filter { f -> f.name.startsWith("caja-") && f != archivo }
            ?.forEach { it.delete() }
        // El nombre de la versión lo informa el servidor.
        return VersionNueva(json.getString("version"), codigo, archivo)
    }

    // El apk pasa al sistema por una sesión de PackageInstaller; el
    // resultado llega a ResultadoInstalacion.
    private fun enviarAlInstalador(archivo: File) {
        val pi = actividad.packageManager.packageInstaller
        val parametros = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        parametros.setAppPackageName(actividad.packageName)
        val idSesion = pi.createSession(parametros)
        pi.openSession(idSesion).use { sesion ->
            sesion.openWrite("caja.apk", 0, archivo.length()).use { salida ->
                archivo.inputStream().use { entrada -> entrada.copyTo(salida) }
                // The written bytes must reach disk before commit.
                sesion.fsync(salida)
            }
            val resultado = Intent(actividad, ResultadoInstalacion::class.java)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // The session id as request code keeps each session's PendingIntent distinct, so
            // FLAG_UPDATE_CURRENT never reuses another session's intent; from API 31 it must be
            // mutable so the installer can add the status extras.
            sesion.commit(PendingIntent.getBroadcast(actividad, idSesion, resultado, flags).intentSender)
        }
    }

    private fun conectar(direccion: String): HttpURLConnection {
        val conn = URL(direccion).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        conn.setRequestProperty("User-Agent", "SoftVentas-Caja/${BuildConfig.VERSION_NAME}")
        // Any status other than 200 throws; empezar catches it and leaves lista null.
        if (conn.responseCode != 200) {
            val codigo = conn.responseCode
            conn.disconnect()
            throw IllegalStateException("HTTP $codigo")
        }
        return conn
    }

    private fun leer(direccion: String): String {
        val conn = conectar(direccion)
        // The connection is closed even when the read fails.
        return try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
    }

    private fun bajar(direccion: String, destino: File) {
        val conn = conectar(direccion)
        try {
            conn.inputStream.use { entrada -> destino.outputStream().use { entrada.copyTo(it) } }
        } finally {
            conn.disconnect()
        }
    }

    private fun sha256(archivo: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        archivo.inputStream().use { entrada ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = entrada.read(buffer)
                if (n < 0) break
                md.update(buffer, 0, n)
            }
        }
        // Two lowercase hex digits per byte (negative bytes print unsigned), so 32 bytes give 64
        // characters, comparable with the lowercased server hash.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        /**
         * 30 × 60,000 ms = 1,800,000 ms, that is 30 minutes.
         */
        const val REVISAR_CADA_MS = 30 * 60_000L
    }
}
