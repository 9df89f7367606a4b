package ar.com.garnono.ventas.caja

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings

/**
 * Modo kiosco: fija la pantalla en la caja.
 *
 * El bloqueo a nivel sistema necesita a la app como owner del dispositivo; sin eso, bloquear
 * no hace nada. Ningún rechazo del sistema tira la app.
 */
class Kiosco(private val actividad: Activity) {

    private val dpm = actividad.getSystemService(DevicePolicyManager::class.java)
    private val am = actividad.getSystemService(ActivityManager::class.java)
    private val admin = ComponentName(actividad, Administrador::class.java)

    /** true si la app es owner del dispositivo (bloqueo a nivel OS disponible). */
    val bloqueoTotal: Boolean get() = try {
        // Any exception from the query counts as not being device owner.
        dpm.isDeviceOwnerApp(actividad.packageName)
    } catch (_: Exception) { false }

    /** Activa el bloqueo: deja esta app como inicio persistente y arma la pantalla fijada. */
    fun bloquear() {
        // Without device owner, every call below would be rejected, so locking does nothing.
        if (!bloqueoTotal) return
        try {
            // 1) Solo esta app queda permitida en la pantalla fijada.
            dpm.setLockTaskPackages(admin,
                arrayOf(actividad.packageName))

            // 2) Sin funciones del sistema en la pantalla fijada.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // 0 turns off every lock task feature, including home, recents, notifications and
                // status bar. This exists only from API 28.
                dpm.setLockTaskFeatures(admin, 0)
            }

            // 3) Esta app queda como inicio persistente del equipo.
            val home = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            // A persistent preferred home brings the device back to MainActivity after a reboot or
            // a home press.
            dpm.addPersistentPreferredActivity(admin, home,
                ComponentName(actividad, MainActivity::class.java))

            // 4) Si la pantalla no está fijada todavía, la fija.
            if (am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                actividad.startLockTask()
            }
        } catch (_: Exception) {
            // Cualquier rechazo del OS se ignora: nunca tiramos la app.
        }
    }

    /** Sale de la pantalla fijada (si estaba). */
    private fun liberar() {
        try {
            if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
                actividad.stopLockTask()
            }
        } catch (_: Exception) {}
    }

    /** Quita la pantalla fija y abre los ajustes del equipo. */
    fun abrirAjustes() {
        // Settings is not an allowed package, so it cannot open while the screen stays pinned.
        liberar()
        abrir(Settings.ACTION_SETTINGS)
    }

    /** Abre los ajustes donde el comercio elige el inicio del equipo. */
    fun elegirInicio() {
        liberar()
        abrir(Settings.ACTION_HOME_SETTINGS)
    }

    /** Libera el bloqueo TOTAL: quita el inicio persistente, vacía los paquetes permitidos y
     *  deja de ser owner del dispositivo. */
    fun quitarBloqueoTotal() {
        liberar()
        try {
            // This runs before clearDeviceOwnerApp, because once ownership is dropped the admin
            // can no longer make these calls.
            dpm.clearPackagePersistentPreferredActivities(admin, actividad.packageName)
            dpm.setLockTaskPackages(admin, emptyArray())
            dpm.clearDeviceOwnerApp(actividad.packageName)
        } catch (_: Exception) {}
    }

    // Abre la acción pedida en un task nuevo; si falla, cae en los ajustes generales.
    private fun abrir(accion: String) {
        try {
            actividad.startActivity(Intent(accion).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            actividad.startActivity(
                Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    companion object {
        /** Hash del código del técnico; la propiedad caja.tecnico lo cambia. */
        val CODIGO_TECNICO: String get() = System.getProperty("caja.tecnico", BuildConfig.CODIGO_TECNICO)
    }
}
