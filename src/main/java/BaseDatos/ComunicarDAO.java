/*
 * Reads and writes the Comunicar table through an SQLiteDatabase taken from its own iTransNetBD
 * helper. Call open() before any other method, because every method uses the handle it sets, and
 * call close() when finished. Inserts and updates copy all nine data columns from a Comunicar.
 * Both list queries build new Comunicar objects from the same ten columns in a fixed order, so the
 * cursor indices must match the projection array.
 */
package BaseDatos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ComunicarDAO {
    /**
     * This handle is null until open() runs, so any insert, update, delete or query made before
     * then throws NullPointerException.
     */
    private SQLiteDatabase oDao;

    private iTransNetBD dbHelper;

    public ComunicarDAO(Context context) {
        dbHelper = new iTransNetBD(context);
    }

    public void open() {
        oDao = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public Comunicar addComunicar(Comunicar oComunicar) {
        // Id is left out of the values so that SQLite assigns the key. The returned row id, which
        // is -1 if the insert fails, is written back into the same object that is returned.
        ContentValues values = new ContentValues();
        
        values.put("IdClase",oComunicar.getIdClase());
        values.put("IdTipo",oComunicar.getIdTipo());
        values.put("IdObjeto",oComunicar.getIdObjeto());
        values.put("IdServidor",oComunicar.getIdServidor());
        values.put("IdOperacion",oComunicar.getIdOperacion());
        values.put("Campo",oComunicar.getCampo());
        values.put("Valor",oComunicar.getValor());
        values.put("Valor2",oComunicar.getValor2());
        values.put("IdEstado",oComunicar.getIdEstado());
       
        long insertId = oDao.insert("Comunicar", null, values);
        oComunicar.setId(insertId);        
        return oComunicar;
    }
    
    //actualizar una comunicacion por su Id
    public Comunicar setComunicar(Comunicar oComunicar) {
        // All nine data columns are overwritten from the object, matched on its Id bound as a
        // string. The object comes back unchanged whether one row or none was updated.
        ContentValues values = new ContentValues();
        
        values.put("IdClase",oComunicar.getIdClase());
        values.put("IdTipo",oComunicar.getIdTipo());
        values.put("IdObjeto",oComunicar.getIdObjeto());
        values.put("IdServidor",oComunicar.getIdServidor());
        values.put("IdOperacion",oComunicar.getIdOperacion());
        values.put("Campo",oComunicar.getCampo());
        values.put("Valor",oComunicar.getValor());
        values.put("Valor2",oComunicar.getValor2());
        values.put("IdEstado",oComunicar.getIdEstado());
        oDao.update("Comunicar", values,"Id=?",new String[] { String.valueOf(oComunicar.getId())});
        
        return oComunicar;
    }
    
    public void delComunicar(long Id) {
        // The Id is concatenated into the where clause, and because it is a long it can only add
        // digits and a minus sign.
        oDao.delete("Comunicar", "Id=" + Id, null);
    }

    public void delComunicar() {
        // A null where clause makes SQLite remove every row of the table.
        oDao.delete("Comunicar", null, null);
    }
    
    //obtener listado de comunicaciones pendientes (estado 1 o 2) por clase
    public List<Comunicar> getComunicarPtes(int IdClase) {
        List<Comunicar> oComunicars = new ArrayList<>();

        // Returns rows of the given class in state 1 or 2, sorted by ascending Id.
        Cursor cursor = oDao.query(
                "Comunicar", new String[] {"Id","IdClase","IdTipo","IdObjeto","IdServidor","IdOperacion","Campo","Valor","Valor2","IdEstado"}, "IdClase=? AND (IdEstado=1 OR IdEstado=2)",
                new String[]{String.valueOf(IdClase)}, null, null,
                "Id");
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Comunicar oComunicar = new Comunicar();
            // Indices 0 to 9 follow the projection array above. Reordering one without the other
            // puts values into the wrong fields.
            oComunicar.setId(cursor.getLong(0));
            oComunicar.setIdClase(cursor.getInt(1));
            oComunicar.setIdTipo(cursor.getInt(2));
            oComunicar.setIdObjeto(cursor.getLong(3));
            oComunicar.setIdServidor(cursor.getLong(4));
            oComunicar.setIdOperacion(cursor.getInt(5));
            oComunicar.setCampo(cursor.getString(6));
            oComunicar.setValor(cursor.getString(7));
            oComunicar.setValor2(cursor.getString(8));
            oComunicar.setIdEstado(cursor.getInt(9));
            oComunicars.add(oComunicar);
            cursor.moveToNext();
        }
        cursor.close();
        return oComunicars;
    }
    
    public long getComunitarPtesCount() {
        // Counts only state 1, across classes 1, 2, 3, 4 and 10, whereas getComunicarPtes also
        // takes state 2 but for a single class.
        return DatabaseUtils.queryNumEntries(this.oDao, "Comunicar", "IdClase IN (1,2,3,4,10) AND IdEstado=1");
    }
    
    //obtener listado de fotos pendiente de borrar (dif del dia actual)
    public List<Comunicar> getFotosPtesBorrar() {
        List<Comunicar> oComunicars = new ArrayList<>();
       
        Date dNow = new Date( );
        // Formats the date as eight digits, day then month then year, in the device's default time
        // zone.
        SimpleDateFormat ft = new SimpleDateFormat ("ddMMyyyy");
        String hoy=ft.format(dNow);
        
        // Selects rows of class 3 or 4 in state 0 whose Campo differs from that string. When Campo
        // is NULL the comparison yields NULL in SQL, so those rows are not returned.
        Cursor cursor = oDao.query(
                "Comunicar", new String[] {"Id","IdClase","IdTipo","IdObjeto","IdServidor","IdOperacion","Campo","Valor","Valor2","IdEstado"}, "(IdClase=3 OR IdClase=4) AND IdEstado=0 AND Campo!=?",
                new String[]{hoy}, null, null,
                "Id");
        // Uses the same cursor-to-object mapping and the same empty-result behaviour as
        // getComunicarPtes.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Comunicar oComunicar = new Comunicar();
            oComunicar.setId(cursor.getLong(0));
            oComunicar.setIdClase(cursor.getInt(1));
            oComunicar.setIdTipo(cursor.getInt(2));
            oComunicar.setIdObjeto(cursor.getLong(3));
            oComunicar.setIdServidor(cursor.getLong(4));
            oComunicar.setIdOperacion(cursor.getInt(5));
            oComunicar.setCampo(cursor.getString(6));
            oComunicar.setValor(cursor.getString(7));
            oComunicar.setValor2(cursor.getString(8));
            oComunicar.setIdEstado(cursor.getInt(9));
            oComunicars.add(oComunicar);
            cursor.moveToNext();
        }
        cursor.close();
        return oComunicars;       
    }
            
}
