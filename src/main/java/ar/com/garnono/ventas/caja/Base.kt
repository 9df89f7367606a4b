/*
 * Keeps the till's local state in one SQLite database, "caja.db" at version 1: a key-value table
 * for settings, cursors and counters, the product and client catalog, and a queue of sales
 * awaiting upload. Catalog batches arrive as JSONArray objects and are applied in one transaction
 * per batch, upserted by id or deleted when marked inactive. Scans resolve products through
 * productoPorCodigo or productoPorBalanza, which share one column list and one row mapping. Sales
 * get a number from siguienteNumero, are stored with guardarVenta, are read back in order by
 * ventasPendientes and are flagged with marcarSubidas once sent.
 */
package ar.com.garnono.ventas.caja

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/** SQLite local: datos clave-valor, catálogo (productos, clientes) y cola de ventas. */
class Base(contexto: Context) : SQLiteOpenHelper(contexto, "caja.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("create table datos (clave text primary key, valor text)")
        db.execSQL("""
            create table productos (
                id integer primary key, codigo text, nombre text not null, precio integer not null, iva real not null,
                pesable integer not null, codigo_balanza text
            )
            """)
        db.execSQL("create index productos_codigo on productos (codigo)")
        db.execSQL("create index productos_balanza on productos (codigo_balanza)")
        db.execSQL("""
            create table clientes (
                id integer primary key, nombre text not null, doc_tipo integer, doc_nro text, condicion_iva integer,
                telefono text, email text
            )
            """)
        db.execSQL("""
            create table ventas (
                uuid text primary key, comercio_id integer not null, numero integer not null, punto99 integer not null,
                fecha text not null, total integer not null, datos text not null, subida integer not null default 0
            )
            """)
        // This index matches the filter in ventasPendientes, which selects on subida = 0 and a
        // single comercio_id.
        db.execSQL("create index ventas_pendientes on ventas (subida, comercio_id)")
    }

    override fun onUpgrade(db: SQLiteDatabase, anterior: Int, nueva: Int) {
    }

    /** Lee un valor de la tabla clave-valor (config, cursores y numeradores). */
    fun dato(clave: String): String? =
        readableDatabase.rawQuery("select valor from datos where clave = ?", arrayOf(clave)).use {
            // Only the first row is read, and a missing key gives null.
            if (it.moveToFirst()) it.getString(0) else null
        }

    fun guardarDato(clave: String, valor: String?) {
        // A null value removes the key, so a later dato call returns null rather than an empty
        // string.
        if (valor == null) writableDatabase.delete("datos", "clave = ?", arrayOf(clave))
        else writableDatabase.insertWithOnConflict("datos", null, ContentValues().apply {
            put("clave", clave); put("valor", valor)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Siguiente número de venta, con numerador aparte para punto 99. Transaccional. */
    fun siguienteNumero(punto99: Boolean): Int {
        // Point 99 sales use their own counter, so the two numberings advance independently.
        val clave = if (punto99) "numero_99" else "numero_venta"
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The read and the write run inside one transaction. With a stored value of "41", the
            // method saves "42" and returns 42. If the key is absent or not numeric, the count
            // starts from 0 and the first number is 1.
            val actual = dato(clave)?.toIntOrNull() ?: 0
            val nuevo = actual + 1
            guardarDato(clave, nuevo.toString())
            db.setTransactionSuccessful()
            return nuevo
        } finally { db.endTransaction() }
    }

    /** Guarda un lote del catálogo: activos upsert, inactivos borrados. */
    fun guardarProductos(lista: JSONArray) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (i in 0 until lista.length()) {
                val p = lista.getJSONObject(i)
                val id = p.getLong("id")
                // A missing "activo" counts as active. Inactive ids are deleted, and an id that is
                // not present is ignored.
                if (!p.optBoolean("activo", true)) { db.delete("productos", "id = ?", arrayOf(id.toString())); continue }
                // CONFLICT_REPLACE replaces the whole row for an existing id, so fields missing
                // from the batch do not keep their old values.
                db.insertWithOnConflict("productos", null, ContentValues().apply {
                    put("id", id); put("codigo", p.texto("codigo")); put("nombre", p.getString("nombre"))
                    put("precio", p.getLong("precio")); put("iva", p.getDouble("iva"))
                    put("pesable", if (p.optBoolean("pesable")) 1 else 0)
                    put("codigo_balanza", p.texto("codigo_balanza"))
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    fun guardarClientes(lista: JSONArray) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (i in 0 until lista.length()) {
                val c = lista.getJSONObject(i)
                val id = c.getLong("id")
                if (!c.optBoolean("activo", true)) { db.delete("clientes", "id = ?", arrayOf(id.toString())); continue }
                db.insertWithOnConflict("clientes", null, ContentValues().apply {
                    put("id", id); put("nombre", c.getString("nombre"))
                    // When doc_tipo or condicion_iva is absent, these fixed defaults are stored.
                    put("doc_tipo", c.optInt("doc_tipo", 99)); put("doc_nro", c.texto("doc_nro"))
                    put("condicion_iva", c.optInt("condicion_iva", 5)); put("telefono", c.texto("telefono"))
                    put("email", c.texto("email"))
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * org.json isNull is true both for an explicit JSON null and for a missing key, so either case
     * stores SQL NULL.
     */
    private fun JSONObject.texto(clave: String): String? = if (isNull(clave)) null else getString(clave)

    /** Borra catálogo, clientes, config, cursores y cajero guardado. */
    fun borrarCatalogo() {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("productos", null, null); db.delete("clientes", null, null)
            // Sales and the sale counters stay in place, so pending uploads and numbering survive
            // a catalog reset.
            for (clave in listOf("config", "cursor_productos", "cursor_clientes", "cajero_id"))
                db.delete("datos", "clave = ?", arrayOf(clave))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** Resuelve el producto de un escaneo: código exacto o, si es numérico, el mismo número sin ceros a la izquierda. */
    fun productoPorCodigo(codigo: String): Producto? =
        leerProducto("select $columnas from productos where codigo = ? limit 1", arrayOf(codigo))
            ?: if (codigo.all { it in '0'..'9' })
                /**
                 * This fallback ignores leading zeros on both sides. A scan of "000123" matches
                 * stored codes "123" or "0123". The glob condition limits the fallback to stored
                 * codes made only of digits.
                 */
                leerProducto("select $columnas from productos where ltrim(codigo, '0') = ltrim(?, '0') and " +
                             "codigo not glob '*[^0-9]*' limit 1", arrayOf(codigo))
            else null

    /**
     * Only weighable products are considered. Leading zeros are ignored, and when several rows
     * match, the lowest id wins.
     */
    fun productoPorBalanza(codigo: String): Producto? =
        leerProducto("select $columnas from productos where pesable = 1 and " +
                     "ltrim(codigo_balanza, '0') = ltrim(?, '0') order by id limit 1", arrayOf(codigo))

    /**
     * The order of these columns must match the indexes 0 to 6 that leerProducto reads.
     */
    private val columnas = "id, codigo, nombre, precio, iva, pesable, codigo_balanza"

    private fun leerProducto(sql: String, args: Array<String>): Producto? =
        readableDatabase.rawQuery(sql, args).use {
            // Only the first row is mapped. Codigo and codigo_balanza are checked for NULL because
            // they are the only nullable product columns.
            if (it.moveToFirst()) Producto(it.getLong(0),
                if (it.isNull(1)) null else it.getString(1), it.getString(2), it.getLong(3), it.getDouble(4),
                it.getInt(5) == 1, if (it.isNull(6)) null else it.getString(6)) else null
        }

    fun cantidadProductos(): Int = readableDatabase.rawQuery("select count(*) from productos", null).use {
        if (it.moveToFirst()) it.getInt(0) else 0
    }

    /** Persiste una venta pendiente de subir. */
    fun guardarVenta(uuid: String, comercioId: Long, numero: Int, punto99: Boolean, fecha: String, total: Long, datos: String) {
        // Uuid is the primary key, so saving the same sale twice throws instead of overwriting it.
        // Every sale starts with subida set to 0.
        writableDatabase.insertOrThrow("ventas", null, ContentValues().apply {
            put("uuid", uuid); put("comercio_id", comercioId); put("numero", numero); put("punto99", if (punto99) 1 else 0)
            put("fecha", fecha); put("total", total); put("datos", datos); put("subida", 0)
        })
    }

    /**
     * The method returns only the stored JSON text, oldest first by fecha and then by numero. The
     * result holds at most cuantas rows, and the limit is passed as a bound parameter.
     */
    fun ventasPendientes(comercioId: Long, cuantas: Int): List<String> =
        readableDatabase.rawQuery("select datos from ventas where subida = 0 and comercio_id = ? order by fecha, numero limit ?",
            arrayOf(comercioId.toString(), cuantas.toString())).use {
            val lista = mutableListOf<String>()
            while (it.moveToNext()) lista.add(it.getString(0))
            lista
        }

    /**
     * Rows are flagged, not deleted, so they drop out of ventasPendientes. A uuid that is not in
     * the table changes nothing.
     */
    fun marcarSubidas(uuids: List<String>) {
        val db = writableDatabase
        db.beginTransaction()
        try { for (uuid in uuids) db.execSQL("update ventas set subida = 1 where uuid = ?", arrayOf(uuid)); db.setTransactionSuccessful() }
        finally { db.endTransaction() }
    }

    /**
     * This count covers unsent sales from every comercio_id, unlike ventasPendientes, which
     * filters by one.
     */
    fun pendientes(): Int = readableDatabase.rawQuery("select count(*) from ventas where subida = 0", null).use {
        if (it.moveToFirst()) it.getInt(0) else 0
    }
}
