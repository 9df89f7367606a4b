package ar.com.garnono.ventas.caja;

// ─────────────────────────────────────────────────────────────────
//  BUILDCONFIG
//
//  Expone valores de proyecto al código Java en tiempo de
//  compilación (NUBE, código del técnico y versión).
// ─────────────────────────────────────────────────────────────────
public final class BuildConfig {
  public static final String APPLICATION_ID = "ar.com.garnono.ventas.caja";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG  = false;

  // ── Dirección de la nube ────────────────────────────────────────
  public static final String NUBE = "https://caja.example";

  // ── Código del técnico, como hash PBKDF2 (la forma de las claves) ──
  public static final String CODIGO_TECNICO = "pbkdf2_sha256$60000$ZO2ZgCwgTtSE7A9U$vcXPE/pbrSjKrUURYG+eVc5vzgjtcXLZrDWvcQdXL78=";

  // ── Versión ─────────────────────────────────────────────────────
  public static final String VERSION_NAME = "0.1.10";
  public static final int    VERSION_CODE = 10;
}
