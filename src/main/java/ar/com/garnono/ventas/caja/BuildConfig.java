package ar.com.garnono.ventas.caja;

// ─────────────────────────────────────────────────────────────────
//  BUILDCONFIG
//
//  Expone valores de proyecto al código Java en tiempo de
//  compilación (NUBE y versión).
// ─────────────────────────────────────────────────────────────────
public final class BuildConfig {
  public static final String APPLICATION_ID = "ar.com.garnono.ventas.caja";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG  = false;

  // ── Dirección de la nube ────────────────────────────────────────
  public static final String NUBE = "https://caja.example";

  // ── Versión ─────────────────────────────────────────────────────
  public static final String VERSION_NAME = "0.1.10";
  public static final int    VERSION_CODE = 10;
}
