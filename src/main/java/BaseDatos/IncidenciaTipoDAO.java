/*
 * Stores and lists rows of the IncidenciasTipo table through an SQLiteDatabase taken from its own
 * iTransNetBD helper. open() must run before any other call, because every method uses the handle
 * it sets. Writes copy five data columns from an IncidenciaTipo. Both list methods map cursor
 * columns 0 to 5 back onto new objects in Id order and differ only in their filter.
 */
package BaseDatos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class IncidenciaTipoDAO {
    /**
     * This handle is null until open() runs, so any method called before then throws
     * NullPointerException.
     */
    private SQLiteDatabase oDao;

    private iTransNetBD dbHelper;

    public IncidenciaTipoDAO(Context context) {
        dbHelper = new iTransNetBD(context);
    }

    public void open() {
        oDao = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }
    
    //borrar incidencias
    public void delIncidenciasTipo(){
        // With a null where clause, every row of the table is removed.
        oDao.delete("IncidenciasTipo",null,null);
    }
    
    //actualizar un tipo de incidencia por su Id
    public IncidenciaTipo setIncidenciaTipo (IncidenciaTipo oIncidenciaTipo) {
        // Id is not among the values, so it stays the key. An Id that matches no row updates
        // nothing, and the object is still returned as given.
        ContentValues values = new ContentValues();

        values.put("IdTipo",oIncidenciaTipo.getIdTipo());
        values.put("IdServidor",oIncidenciaTipo.getIdServidor());
        values.put("IdNivel",oIncidenciaTipo.getIdNivel());
        values.put("Descripcion",oIncidenciaTipo.getDescripcion());
        values.put("GrupoInc",oIncidenciaTipo.getGrupoInc());
        oDao.update("IncidenciasTipo", values, "Id=?", new String[] { String.valueOf(oIncidenciaTipo.getId()) });

        return oIncidenciaTipo;
    }
    
    //inserta incidencias
    public IncidenciaTipo addIncidenciaTipo(IncidenciaTipo oIncidenciaTipo) {
        // SQLite assigns Id. The returned row id, which is -1 when the insert fails, is stored
        // into the object before it is returned.
        ContentValues values = new ContentValues();

        values.put("IdTipo",oIncidenciaTipo.getIdTipo());
        values.put("IdServidor",oIncidenciaTipo.getIdServidor());
        values.put("IdNivel",oIncidenciaTipo.getIdNivel());
        values.put("Descripcion",oIncidenciaTipo.getDescripcion());
        values.put("GrupoInc",oIncidenciaTipo.getGrupoInc());
        long insertId = oDao.insert("IncidenciasTipo", null, values);
        oIncidenciaTipo.setId(insertId);

        return oIncidenciaTipo;
    }

    //obtener listado de incidencias por tipo, nivel y grupo
    public List<IncidenciaTipo> getIncidencias(int IdTipo,long IdNivel,String GrupoInc) {
        List<IncidenciaTipo> oIncidenciaTipos = new ArrayList<IncidenciaTipo>();
        Cursor cursor;
        
        // An empty GrupoInc drops the group filter, returning every group for that type and level.
        // GrupoInc must not be null, since calling equals() on null throws NullPointerException.
        if (GrupoInc.equals("")){
            cursor = oDao.query(
                    "IncidenciasTipo", new String[] {"Id","IdTipo","IdServidor","IdNivel","Descripcion","GrupoInc"}, "IdTipo=? AND IdNivel=?",
                    new String[]{String.valueOf(IdTipo),String.valueOf(IdNivel)}, null, null,
                    "Id");
        }
        else{
            // With a non-empty group, for example (2, 5, "A"), the values are bound as "2", "5"
            // and "A", so only rows with exactly that GrupoInc match.
            cursor = oDao.query(
                    "IncidenciasTipo", new String[] {"Id","IdTipo","IdServidor","IdNivel","Descripcion","GrupoInc"}, "IdTipo=? AND IdNivel=? AND GrupoInc=?",
                    new String[]{String.valueOf(IdTipo),String.valueOf(IdNivel),GrupoInc}, null, null,
                    "Id");
        }
        
        // An empty result leaves the cursor after the last row, so the loop is skipped and an
        // empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            IncidenciaTipo oIncidenciaTipo = new IncidenciaTipo();
            // Indices 0 to 5 follow the projection arrays of both queries above, which list the
            // columns in the same order.
            oIncidenciaTipo.setId(cursor.getLong(0));
            oIncidenciaTipo.setIdTipo(cursor.getInt(1));
            oIncidenciaTipo.setIdServidor(cursor.getInt(2));
            oIncidenciaTipo.setIdNivel(cursor.getInt(3));
            oIncidenciaTipo.setDescripcion(cursor.getString(4));
            oIncidenciaTipo.setGrupoInc(cursor.getString(5));
            oIncidenciaTipos.add(oIncidenciaTipo);
            cursor.moveToNext();
        }
        // The cursor is closed only after every row has been copied, so the returned list holds no
        // reference to it.
        cursor.close();
        return oIncidenciaTipos;
    }
    
    //obtener listado de incidencias (todas)
    public List<IncidenciaTipo> getIncidencias() {
        List<IncidenciaTipo> oIncidenciaTipos = new ArrayList<IncidenciaTipo>();
        Cursor cursor;

        // With no selection or arguments, every row is returned, sorted by Id.
        cursor = oDao.query(
                "IncidenciasTipo", new String[] {"Id","IdTipo","IdServidor","IdNivel","Descripcion","GrupoInc"}, null,
                null, null, null,
                "Id");

        // Uses the same cursor-to-object mapping and the same empty-result behaviour as the
        // filtered overload.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            IncidenciaTipo oIncidenciaTipo = new IncidenciaTipo();
            oIncidenciaTipo.setId(cursor.getLong(0));
            oIncidenciaTipo.setIdTipo(cursor.getInt(1));
            oIncidenciaTipo.setIdServidor(cursor.getInt(2));
            oIncidenciaTipo.setIdNivel(cursor.getInt(3));
            oIncidenciaTipo.setDescripcion(cursor.getString(4));
            oIncidenciaTipo.setGrupoInc(cursor.getString(5));
            oIncidenciaTipos.add(oIncidenciaTipo);
            cursor.moveToNext();
        }
        cursor.close();
        return oIncidenciaTipos;
    }
}
