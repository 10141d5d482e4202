/*
 * Reads and writes app settings in the private SharedPreferences file "Ajustes", picking the key
 * by enum constant: TipoS for strings and TipoI for ints. Each call opens the preferences from the
 * given Context, so the class holds no state and any instance returns the same values.
 */
package Adapters;

import android.content.Context;
import android.content.SharedPreferences;

public class Parametros
{
     /**
      * Each constant maps to a preference key with the same spelling.
      */
     public enum  TipoS { IdChofer, TokenNotificaciones };
     public enum TipoI { EntornoTest, ModoUsoGPS, ModoEntregaAlbaranes, PermiteEscanerAlbaran };
     ///////////////////////////////////////////////////////////////
     public String getString( Context contexto, TipoS pTipo )
     {
          // A string key that was never stored reads as "".
          SharedPreferences preferences = contexto.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
          switch (pTipo)
          {
               case IdChofer             : return preferences.getString("IdChofer", "" );
               case TokenNotificaciones  : return preferences.getString("TokenNotificaciones", "" );
               // Reached only by a TipoS constant with no case above, which reads as "".
               default: return "";
          }
     }
     ///////////////////////////////////////////////////////////////
     public int getInt( Context contexto, TipoI pTipo )
     {
          // An int key that was never stored reads as 0.
          SharedPreferences preferences = contexto.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
          switch (pTipo)
          {
               case EntornoTest                 : return preferences.getInt("EntornoTest", 0);
               case ModoUsoGPS                  : return preferences.getInt("ModoUsoGPS", 0);
               case ModoEntregaAlbaranes        : return preferences.getInt("ModoEntregaAlbaranes", 0);
               case PermiteEscanerAlbaran       : return preferences.getInt("PermiteEscanerAlbaran", 0);
               default: return 0;
          }
     }
     ///////////////////////////////////////////////////////////////
     public void setString( Context contexto, TipoS pTipo, String pValue )
     {
          SharedPreferences preferences = contexto.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
          // commit writes synchronously and blocks the calling thread until the value is stored.
          SharedPreferences.Editor editor = preferences.edit();
          switch( pTipo )
          {
               // A constant without a case puts nothing, and commit still runs with no change.
               case IdChofer             : editor.putString( "IdChofer", pValue); break;
               case TokenNotificaciones  : editor.putString( "TokenNotificaciones", pValue ); break;
          }
          editor.commit();
     }
     ///////////////////////////////////////////////////////////////
     public void setInt( Context contexto, TipoI pTipo, int pValue )
     {
          // Each setInt call commits one value; several settings need separate calls.
          SharedPreferences preferences = contexto.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = preferences.edit();
          switch( pTipo )
          {
               case EntornoTest            : editor.putInt( "EntornoTest", pValue); break;
               case ModoUsoGPS             : editor.putInt( "ModoUsoGPS", pValue ); break;
               case ModoEntregaAlbaranes   : editor.putInt( "ModoEntregaAlbaranes", pValue ); break;
               case PermiteEscanerAlbaran  : editor.putInt( "PermiteEscanerAlbaran", pValue); break;
          }
          editor.commit();
     }
///////////////////////////////////////////////////////////////
}
