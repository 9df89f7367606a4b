package ar.com.garnono.ventas.caja

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

// Recibe el resultado de la instalación de una actualización.
//
// STATUS_PENDING_USER_ACTION: el sistema tiene que pedirle confirmación al
// usuario; se abre la actividad de confirmación que viene en el intent.
class ResultadoInstalacion : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status reads as STATUS_FAILURE and falls into the generic error branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> Unit

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Without a confirmation intent there is nothing to open, so the state is left
                // unchanged.
                val confirmacion = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return

                // Desde un receptor no hay actividad: abrir otra requiere NEW_TASK.
                context.startActivity(confirmacion.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }

            // An aborted install gets its own fixed message instead of the system's.
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                EstadoActualizacion.instalando = false
                EstadoActualizacion.error = "se canceló la instalación."
            }

            else -> {
                EstadoActualizacion.instalando = false

                // The system's message is shown when present, otherwise a generic one.
                EstadoActualizacion.error = intent
                    .getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "Android rechazó la instalación."
            }
        }
    }
}
