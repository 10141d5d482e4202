/*
 * Defines the SQLite database file that holds the app's service, pending-communication and
 * incident-type tables, and keeps its schema in step across app versions. On a fresh install
 * onCreate builds all three tables with the current columns. When the stored version is lower,
 * onUpgrade adds the columns that later versions introduced. The two paths have to produce the
 * same Servicios layout, because ServicioDAO reads its columns by name and position.
 */
package BaseDatos;

import Adapters.Tags;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class iTransNetBD extends SQLiteOpenHelper
{
    /**
     * The version number comes from Tags.DATABASE_VERSION; raising it is what makes
     * SQLiteOpenHelper call onUpgrade on devices that have an older file.
     */
    public iTransNetBD(Context context) { super(context, "iTransNet.db", null, Tags.DATABASE_VERSION); }
 
    /**
     * Runs only when the database file has no schema yet. It must already contain every column
     * that onUpgrade adds, because a fresh install never runs the upgrade steps.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	try
    	{
            // This column list must include every name that ServicioDAO inserts and queries, or
            // those calls fail at run time.
            db.execSQL(
	          	"CREATE TABLE Servicios (" +
	            	"Id integer primary key autoincrement," +
	            	"IdServidor int not null default 0," +
	            	"Numero text null,"+
	                "Rotulo text null," +
	                "Poblacion text null," +
	                "Direccion text null," +
	                "Telefono text null," +
	                "Bultos text null," +
	                "Kilos text null," +
	                "Volumen text null," +
	                "Reembolso text null," +
	                "Debidos text null," +
	                "IdEstado int not null default 0," +
	                "IdTipo int not null default 0," +
	                "Franja text null,"+
	                "Horario text null," +
	                "Notas text null," +
	                "Medidas text null," +
	                "Orden int not null default 0," +
	                "Nombre2 text null," +
	                "Direccion2 text null," +
	                "CodPostal2 text null," + 
	                "Nacion2 text null," +
	                "Poblacion2 text null," + 
	                "Provincia2 text null," +
	                "Telefono2 text null," +
	                "Latitud text null," +
	                "Longitud text null," +
	                "IdCambio int not null default 0," +
	                "FechaAltaAndroid int not null default 0," +
	                "Nombre3 text null," +
	                "Direccion3 text null," +
	                "CodPostal3 text null," +
	                "Nacion3 text null," +
	                "Poblacion3 text null," +
	                "Provincia3 text null," +
	                "Telefono3 text null," +
	                "Ordenante text null," +
	                // Inicio incidencias
	                "GrupoInc text null," +	
	                "Ref text null," +
					// CodBultos
					"LecturaBultosEntrega int not null default 0," +
					"EntregaFirma int not null default 0," +
					"CodBultos text null," +
					"OriNombre text null"+
	                ");"
            );

            // Only created here, with Valor2 already present; older files get Valor2 from the
            // version-27 upgrade step.
            db.execSQL(
	          	"CREATE TABLE Comunicar (" +
	            	"Id integer primary key autoincrement, " +
	            	"IdClase int null, " +
	                "IdTipo int null, " +
	                "IdObjeto int null, " +
	                "IdServidor int null, " + 
	                "IdOperacion int null, " +
	                "Campo text null, " +
	                "Valor text null, " +
					"Valor2 text null, " +
	                "IdEstado int null" +
	                 ");"
            );
            
            // GrupoInc is created here directly; older files get it from the version-24 upgrade
            // step.
            db.execSQL(
  	          	"CREATE TABLE IncidenciasTipo (" +
  	            	"Id integer primary key autoincrement, " +
  	            	"IdTipo int null, " +
  	                "IdServidor int null, " +
  	                "IdNivel int null, " + 
  	                "Descripcion text null, " +
  					// Inicio incidencias
  	                "GrupoInc text null" +	
  	                 ");"
              );

            
        }
          catch (SQLException e) 
          {
              // Because the exception is caught, one failed statement skips the CREATE statements
              // after it, yet onCreate still returns normally, so the helper records the new
              // version anyway.
              e.printStackTrace();
          }
    }
 
    /**
     * Each block runs when the stored version is below its threshold and the target is at or above
     * it, so a jump over several versions applies every missing step once. For example, going from
     * 24 to 27 runs the 27, 26 and 25 blocks and skips 24. These blocks only add columns, so the
     * order in which they run does not matter.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
		// Entrega firma
		if(oldVersion<27 && newVersion>=27) {
			db.execSQL("ALTER TABLE Servicios ADD COLUMN EntregaFirma int not null default 0");
			db.execSQL("ALTER TABLE Comunicar ADD COLUMN Valor2 text null");
		}

    	if(oldVersion<26 && newVersion>=26)
    	{
            db.execSQL("ALTER TABLE Servicios ADD COLUMN OriNombre text null");    		
    	}
    	
    	// CodBultos
    	if(oldVersion<25 && newVersion>=25)
    	{
    		db.execSQL("ALTER TABLE Servicios ADD COLUMN LecturaBultosEntrega int not null default 0");
    		db.execSQL("ALTER TABLE Servicios ADD COLUMN CodBultos text null");

    	}
    	// Incidencias
    	if(oldVersion<24 && newVersion>=24)
    	{
    		db.execSQL("ALTER TABLE Servicios ADD COLUMN GrupoInc text null");
    		db.execSQL("ALTER TABLE Servicios ADD COLUMN Ref text null");
    		db.execSQL("ALTER TABLE IncidenciasTipo ADD COLUMN GrupoInc text null");
    	}
    	// Runs only when the target version is exactly 23. It drops Servicios, losing all its
    	// rows, and recreates the table with columns up to Ordenante and none of the later ones.
    	if(newVersion==23)
        {
        	db.execSQL("DROP TABLE IF EXISTS Servicios");
            db.execSQL(
            	          	"CREATE TABLE Servicios (" +
            	            	"Id integer primary key autoincrement," +
            	            	"IdServidor int not null default 0," +
            	            	"Numero text null,"+
            	                "Rotulo text null," +
            	                "Poblacion text null," +
            	                "Direccion text null," +
            	                "Telefono text null," +
            	                "Bultos text null," +
            	                "Kilos text null," +
            	                "Volumen text null," +
            	                "Reembolso text null," +
            	                "Debidos text null," +
            	                "IdEstado int not null default 0," +
            	                "IdTipo int not null default 0," +
            	                "Franja text null,"+
            	                "Horario text null," +
            	                "Notas text null," +
            	                "Medidas text null," +
            	                "Orden int not null default 0," + 
            	                "Nombre2 text null," +
            	                "Direccion2 text null," +
            	                "CodPostal2 text null," + 
            	                "Nacion2 text null," +
            	                "Poblacion2 text null," + 
            	                "Provincia2 text null," +
            	                "Telefono2 text null," +
            	                "Latitud text null," +
            	                "Longitud text null," +
            	                "IdCambio int not null default 0," +
            	                "FechaAltaAndroid int not null default 0," +
            	                "Nombre3 text null," +
            	                "Direccion3 text null," +
            	                "CodPostal3 text null," +
            	                "Nacion3 text null," +
            	                "Poblacion3 text null," +
            	                "Provincia3 text null," +
            	                "Telefono3 text null," +
            	                "Ordenante text null" +
            	                ");"
            );
        }
    }    
}
