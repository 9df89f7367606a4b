package ar.com.garnono.ventas.caja

import android.app.admin.DeviceAdminReceiver

/**
 * Receptor del administrador de dispositivo.
 */
class Administrador : DeviceAdminReceiver()
