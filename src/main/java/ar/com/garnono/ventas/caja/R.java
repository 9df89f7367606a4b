package ar.com.garnono.ventas.caja;

/**
 * R.java — Constantes de recursos para ventas_caja.
 */
public final class R {
    private R() {}

    // ── XML resources ────────────────────────────────────────────────────
    public static final class xml {
        private xml() {}
        public static int administrador = 2131427328;
    }

    // ── Drawables ────────────────────────────────────────────────────────
    public static final class drawable {
        private drawable() {}
        public static int ic_cierre        = 2130968582;
        public static int ic_credito       = 2130968583;
        public static int ic_debito        = 2130968584;
        public static int ic_efectivo      = 2130968585;
        public static int ic_luna          = 2130968586;
        public static int ic_modo          = 2130968587;
        public static int ic_nube          = 2130968588;
        public static int ic_qr            = 2130968589;
        public static int ic_reimprimir    = 2130968590;
        public static int ic_retiros       = 2130968591;
        public static int ic_salir         = 2130968592;
        public static int ic_sol           = 2130968593;
        public static int ic_transferencia = 2130968594;
        public static int ic_venta         = 2130968595;
    }

}
