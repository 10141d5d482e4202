/*
 * Stores and reads delivery-service records in the local SQLite table "Servicios" and maps each
 * row to and from a Servicio object. The database comes from an iTransNetBD helper, and open()
 * must run before any other method because every query goes through the handle it sets. Inserts
 * and updates copy the same set of object fields into ContentValues, except that the creation
 * timestamp is written only on insert. Reads list the columns in a fixed order and then read the
 * cursor by position, so that list and the indices in the setters have to stay in step. Deletion
 * can clear the whole table or only the rows created before today.
 */
package BaseDatos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServicioDAO
{
	/**
	 * Stays null until open() is called, so any insert, update, delete, query or count before then
	 * throws a NullPointerException.
	 */
	private SQLiteDatabase oDao;
	private iTransNetBD dbHelper;


	public ServicioDAO(Context context) 
	{
		// Only builds the helper; the database file is not opened or created until open().
		dbHelper = new iTransNetBD(context);
	}
	
	/**
	 * getWritableDatabase creates the file or upgrades it on first use, which runs the helper's
	 * onCreate or onUpgrade before the handle is returned.
	 */
	public void open() { oDao = dbHelper.getWritableDatabase(); }

	/**
	 * Closes the helper's database, so open() must be called again before this object can be used.
	 */
	public void close() { dbHelper.close(); }
	
	/**
	 * Writes every mapped field as a new row and then stores the row id from insert() on the same
	 * object, which is returned. Android's insert returns -1 when it fails, and that value would
	 * then become the object's id.
	 */
	public Servicio addServicio(Servicio oServicio) 
	{
		ContentValues values = new ContentValues();
		values.put("IdServidor", oServicio.getIdServidor());
		values.put("Numero", oServicio.getNumero());
		values.put("Poblacion", oServicio.getPoblacion());
		values.put("Rotulo", oServicio.getRotulo());
		values.put("Direccion", oServicio.getDireccion());
		values.put("Bultos", oServicio.getBultos());
		values.put("Kilos", oServicio.getKilos());
		values.put("Volumen", oServicio.getVolumen());
		values.put("Reembolso", oServicio.getReembolso());
		values.put("Debidos", oServicio.getDebidos());
		values.put("Telefono", oServicio.getTelefono());
		values.put("IdEstado", oServicio.getIdEstado());
		values.put("IdTipo", oServicio.getIdTipo());
		values.put("Franja", oServicio.getFranja());
		values.put("Horario", oServicio.getHorario());
		values.put("Notas", oServicio.getNotas());
		values.put("Medidas", oServicio.getMedidas());
		values.put("Orden", oServicio.getOrden());
		values.put("Nombre2", oServicio.getNombre2());
		values.put("Direccion2", oServicio.getDireccion2());
		values.put("CodPostal2", oServicio.getCodPostal2());
		values.put("Nacion2", oServicio.getNacion2());
		values.put("Poblacion2", oServicio.getPoblacion2());
		values.put("Provincia2", oServicio.getProvincia2());
		values.put("Telefono2", oServicio.getTelefono2());
		values.put("Latitud", oServicio.getLatitud());
		values.put("Longitud", oServicio.getLongitud());
		values.put("IdCambio", oServicio.getIdCambio());
		// The creation time is taken from the device clock in milliseconds, not from the object,
		// and delServiciosAyer compares against this value.
		values.put("FechaAltaAndroid", System.currentTimeMillis());
		values.put("Nombre3", oServicio.getNombre3());
		values.put("Direccion3", oServicio.getDireccion3());
		values.put("CodPostal3", oServicio.getCodPostal3());
		values.put("Nacion3", oServicio.getNacion3());
		values.put("Poblacion3", oServicio.getPoblacion3());
		values.put("Provincia3", oServicio.getProvincia3());
		values.put("Telefono3", oServicio.getTelefono3());
		values.put("Ordenante", oServicio.getOrdenante());
		// Incidencias
		values.put("GrupoInc", oServicio.getGrupoInc());
		values.put("Ref", oServicio.getRef());
		// CodBultos
		values.put("LecturaBultosEntrega",oServicio.getLecturaBultosEntrega());
		values.put("EntregaFirma",oServicio.getEntregaFirma());
		values.put("CodBultos",oServicio.getCodBultos());
		values.put("OriNombre", oServicio.getOriNombre());
		// Id is not put in the values, so SQLite's autoincrement assigns it.
		long insertId = oDao.insert("Servicios", null, values);
		oServicio.setId(insertId);
		return oServicio;
	}
	
	/**
	 * Writes the same columns as addServicio except FechaAltaAndroid, so a row keeps its original
	 * creation time. The row is found by the local Id, not by IdServidor. If no row has that Id,
	 * nothing changes and the object is still returned.
	 */
	public Servicio setServicio(Servicio oServicio) 
	{
		ContentValues values = new ContentValues();
		values.put("IdServidor", oServicio.getIdServidor());
		values.put("Numero", oServicio.getNumero());
		values.put("Poblacion", oServicio.getPoblacion());
		values.put("Rotulo", oServicio.getRotulo());
		values.put("Direccion", oServicio.getDireccion());
		values.put("Bultos", oServicio.getBultos());
		values.put("Kilos", oServicio.getKilos());
		values.put("Volumen", oServicio.getVolumen());
		values.put("Reembolso", oServicio.getReembolso());
		values.put("Debidos", oServicio.getDebidos());
		values.put("Telefono", oServicio.getTelefono());
		values.put("IdEstado", oServicio.getIdEstado());
		values.put("IdTipo", oServicio.getIdTipo());
		values.put("Franja", oServicio.getFranja());
		values.put("Horario", oServicio.getHorario());
		values.put("Notas", oServicio.getNotas());
		values.put("Medidas", oServicio.getMedidas());
		values.put("Orden", oServicio.getOrden());
		values.put("Nombre2", oServicio.getNombre2());
		values.put("Direccion2", oServicio.getDireccion2());
		values.put("CodPostal2", oServicio.getCodPostal2());
		values.put("Nacion2", oServicio.getNacion2());
		values.put("Poblacion2", oServicio.getPoblacion2());
		values.put("Provincia2", oServicio.getProvincia2());
		values.put("Telefono2", oServicio.getTelefono2());
		values.put("Latitud", oServicio.getLatitud());
		values.put("Longitud", oServicio.getLongitud());
		values.put("IdCambio", oServicio.getIdCambio());
		values.put("Nombre3", oServicio.getNombre3());
		values.put("Direccion3", oServicio.getDireccion3());
		values.put("CodPostal3", oServicio.getCodPostal3());
		values.put("Nacion3", oServicio.getNacion3());
		values.put("Poblacion3", oServicio.getPoblacion3());
		values.put("Provincia3", oServicio.getProvincia3());
		values.put("Telefono3", oServicio.getTelefono3());
		values.put("Ordenante", oServicio.getOrdenante());
		// Incidencias
		values.put("GrupoInc", oServicio.getGrupoInc());
		values.put("Ref", oServicio.getRef());
		// CodBultos
		values.put("LecturaBultosEntrega",oServicio.getLecturaBultosEntrega());
		values.put("EntregaFirma",oServicio.getEntregaFirma());
		values.put("CodBultos",oServicio.getCodBultos());
		values.put("OriNombre", oServicio.getOriNombre());
		// The id is passed as a bound argument instead of being concatenated into the where
		// clause.
		oDao.update("Servicios", values, "Id=?", new String[] { String.valueOf(oServicio.getId()) });
		return oServicio;
	}
	
	public void delServicios() 
	{
		// A null where clause removes every row in the table.
		oDao.delete("Servicios", null, null);
	}

	// Deletes the services created before the start of today
	public void delServiciosAyer() {
		Date ayer ;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			// Formatting to a day-only string and parsing it back drops the time of day. For
			// example, 15:40 on a given date becomes 00:00 of that same date in the default time
			// zone. Rows stamped earlier than that midnight are deleted, and rows created today
			// stay.
			ayer = sdf.parse(sdf.format(new java.util.Date()));
			oDao.delete("Servicios", "FechaAltaAndroid<"+ayer.getTime(), null);
		} catch (ParseException e) {
			// If parsing fails, the exception is printed and no rows are deleted.
			e.printStackTrace();
		}

	}

	public List<Servicio> getServicios() 
	{ 
		// Default order is by state, then the Orden field, then type, all ascending, with no
		// filter.
		return this.getServicios("IdEstado ASC, Orden ASC, IdTipo ASC", null, null); 
	}

	/**
	 * The where clause, its bound arguments and the order are passed straight to query(). A null
	 * where returns every row, and a null order leaves the order to SQLite.
	 */
	public List<Servicio> getServicios(String pOrderBy, String pWhere, String[] pWhereData) 
	{
		List<Servicio> items = new ArrayList<Servicio>();
		// Each column's position in this array is the index read by the setters below. Adding a
		// column means changing this array, the reads, and the same list in getServicio.
		Cursor cursor = oDao.query("Servicios", new String[] 
		{ "Id", "IdServidor", "Numero", "Rotulo", "Poblacion", "Direccion", 
		  "Telefono", "Bultos", "Kilos", "Volumen", "Reembolso", "Debidos", 
		  "IdEstado", "IdTipo", "Franja", "Horario", "Notas", "Medidas", "Orden", 
		  "Nombre2", "Direccion2", "CodPostal2", "Nacion2", "Poblacion2", "Provincia2", "Telefono2",
		  "Latitud", "Longitud", "IdCambio",
		  "Nombre3", "Direccion3", "CodPostal3", "Nacion3", "Poblacion3", "Provincia3", "Telefono3","Ordenante","GrupoInc","Ref",
		  "LecturaBultosEntrega", "EntregaFirma", "CodBultos","OriNombre"}, pWhere, pWhereData, null, null, pOrderBy);
		
		// On an empty cursor isAfterLast is already true, so the method returns an empty list.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) 
		{
			Servicio oServicio = new Servicio();

			oServicio.setId(cursor.getLong(0));
			oServicio.setIdServidor(cursor.getLong(1));
			oServicio.setNumero(cursor.getString(2));
			oServicio.setRotulo(cursor.getString(3));
			oServicio.setPoblacion(cursor.getString(4));
			oServicio.setDireccion(cursor.getString(5));
			oServicio.setTelefono(cursor.getString(6));
			oServicio.setBultos(cursor.getInt(7));
			oServicio.setKilos(cursor.getDouble(8));
			oServicio.setVolumen(cursor.getDouble(9));
			oServicio.setReembolso(cursor.getDouble(10));
			oServicio.setDebidos(cursor.getDouble(11));
			oServicio.setIdEstado(cursor.getInt(12));
			oServicio.setIdTipo(cursor.getInt(13));
			oServicio.setFranja(cursor.getString(14));
			oServicio.setHorario(cursor.getString(15));
			oServicio.setNotas(cursor.getString(16));
			oServicio.setMedidas(cursor.getString(17));
			oServicio.setOrden(cursor.getInt(18));

			oServicio.setNombre2(cursor.getString(19));
			oServicio.setDireccion2(cursor.getString(20));
			oServicio.setCodPostal2(cursor.getString(21));
			oServicio.setNacion2(cursor.getString(22));
			oServicio.setPoblacion2(cursor.getString(23));
			oServicio.setProvincia2(cursor.getString(24));
			oServicio.setTelefono2(cursor.getString(25));

			oServicio.setLatitud(cursor.getDouble(26));
			oServicio.setLongitud(cursor.getDouble(27));
			oServicio.setIdCambio(cursor.getInt(28));

			oServicio.setNombre3(cursor.getString(29));
			oServicio.setDireccion3(cursor.getString(30));
			oServicio.setCodPostal3(cursor.getString(31));
			oServicio.setNacion3(cursor.getString(32));
			oServicio.setPoblacion3(cursor.getString(33));
			oServicio.setProvincia3(cursor.getString(34));
			oServicio.setTelefono3(cursor.getString(35));

			oServicio.setOrdenante(cursor.getString(36));

			// Incidencias
			oServicio.setGrupoInc(cursor.getString(37));
			oServicio.setRef(cursor.getString(38));
			// CodBultos
			oServicio.setLecturaBultosEntrega(cursor.getInt(39));
			oServicio.setEntregaFirma(cursor.getInt(40));
			oServicio.setCodBultos(cursor.getString(41));
			oServicio.setOriNombre(cursor.getString(42));
			
			items.add(oServicio);
			cursor.moveToNext();
		}

		// The cursor is closed only after every row has been copied into the list.
		cursor.close();
		return items;
	}

	public long getServicioCount() 
	{
		// Counts every row in the table, whatever the filters used elsewhere.
		return DatabaseUtils.queryNumEntries(oDao, "Servicios");
	}

	/**
	 * Looks up one service by server id and type. Both values are numbers concatenated into the
	 * where clause. The method returns null when no row matches.
	 */
	public Servicio getServicio(long pIdServidor, int pIdTipo)
	{
		Servicio oServicio = null;

		Cursor cursor = oDao.query("Servicios", new String[] 
		{ "Id", "IdServidor", "Numero", "Rotulo", "Poblacion", "Direccion", 
		  "Telefono", "Bultos", "Kilos", "Volumen", "Reembolso", "Debidos", 
		  "IdEstado", "IdTipo", "Franja", "Horario", "Notas", "Medidas", "Orden", 
		  "Nombre2", "Direccion2", "CodPostal2", "Nacion2", "Poblacion2", "Provincia2", "Telefono2",
		  "Latitud", "Longitud", "IdCambio",
		  "Nombre3", "Direccion3", "CodPostal3", "Nacion3", "Poblacion3", "Provincia3", "Telefono3","Ordenante","GrupoInc","Ref",
		  "LecturaBultosEntrega", "EntregaFirma", "CodBultos", "OriNombre"
		  }, "IdServidor=" + pIdServidor + " AND IdTipo=" + pIdTipo, null, null, null, null);

		cursor.moveToFirst();
		// Only the first row is read. With no order given, it is whichever row SQLite returns
		// first when several rows match.
		if (!cursor.isAfterLast()) 
		{
			oServicio = new Servicio();

			oServicio.setId(cursor.getLong(0));
			oServicio.setIdServidor(cursor.getLong(1));
			oServicio.setNumero(cursor.getString(2));
			oServicio.setRotulo(cursor.getString(3));
			oServicio.setPoblacion(cursor.getString(4));
			oServicio.setDireccion(cursor.getString(5));
			oServicio.setTelefono(cursor.getString(6));
			oServicio.setBultos(cursor.getInt(7));
			oServicio.setKilos(cursor.getDouble(8));
			oServicio.setVolumen(cursor.getDouble(9));
			oServicio.setReembolso(cursor.getDouble(10));
			oServicio.setDebidos(cursor.getDouble(11));
			oServicio.setIdEstado(cursor.getInt(12));
			oServicio.setIdTipo(cursor.getInt(13));
			oServicio.setFranja(cursor.getString(14));
			oServicio.setHorario(cursor.getString(15));
			oServicio.setNotas(cursor.getString(16));
			oServicio.setMedidas(cursor.getString(17));
			oServicio.setOrden(cursor.getInt(18));

			oServicio.setNombre2(cursor.getString(19));
			oServicio.setDireccion2(cursor.getString(20));
			oServicio.setCodPostal2(cursor.getString(21));
			oServicio.setNacion2(cursor.getString(22));
			oServicio.setPoblacion2(cursor.getString(23));
			oServicio.setProvincia2(cursor.getString(24));
			oServicio.setTelefono2(cursor.getString(25));

			oServicio.setLatitud(cursor.getDouble(26));
			oServicio.setLongitud(cursor.getDouble(27));
			oServicio.setIdCambio(cursor.getInt(28));

			oServicio.setNombre3(cursor.getString(29));
			oServicio.setDireccion3(cursor.getString(30));
			oServicio.setCodPostal3(cursor.getString(31));
			oServicio.setNacion3(cursor.getString(32));
			oServicio.setPoblacion3(cursor.getString(33));
			oServicio.setProvincia3(cursor.getString(34));
			oServicio.setTelefono3(cursor.getString(35));

			oServicio.setOrdenante(cursor.getString(36));

			// Incidencias
			oServicio.setGrupoInc(cursor.getString(37));
			oServicio.setRef(cursor.getString(38));
			// CodBultos
			oServicio.setLecturaBultosEntrega(cursor.getInt(39));
			oServicio.setEntregaFirma(cursor.getInt(40));
			oServicio.setCodBultos(cursor.getString(41));
			oServicio.setOriNombre(cursor.getString(42));
		}
		cursor.close();
		return oServicio;
	}
}
