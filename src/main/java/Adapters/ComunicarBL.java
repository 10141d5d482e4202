/*
 * Runs Comunicar2BL on a background thread and then saves each record's outcome to the local
 * database through ComunicarDAO. EnviarThreaded starts a ComunicarAsyncTask and returns at once.
 * doInBackground sends every record, then GuardarComunicaciones inserts new records, updates
 * changed ones, and sets the result to "error" if any record did not reach state 2. onPostExecute
 * hands that result to the AfterEnviarInterface callback. Records are changed in place, so the
 * caller's list also shows their new states.
 */
package Adapters;

import BaseDatos.Comunicar;
import BaseDatos.ComunicarDAO;

import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ComunicarBL extends AppCompatActivity {

    /**
     * The return value is always 1 and says nothing about the outcome, which arrives through the
     * callback. THREAD_POOL_EXECUTOR lets tasks run in parallel instead of queueing on AsyncTask's
     * serial default.
     */
    public int EnviarThreaded( List<Comunicar> pListComunicar, Context pContext, AfterEnviarInterface callback )
    {

        ComunicarAsyncTask Enviar = new ComunicarAsyncTask( pListComunicar, pContext, callback );
        Enviar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return 1;
    }
///////////////////////////////////////////////////////////////
    class ComunicarAsyncTask extends AsyncTask<String, String, String>
    {
        private List<Comunicar> _ListComunicar;
        private Context context;
        final AfterEnviarInterface callback;
        String IdChofer = "";

        /**
         * Only GuardarComunicaciones sets this to "error". The callback therefore gets "" when
         * every record reached state 2, and also when the list is empty.
         */
        private String result = "";

        public ComunicarAsyncTask( List<Comunicar> pListComunicar, Context pContext, AfterEnviarInterface callback )
        {
            this.context = pContext;
            this.callback = callback;
            _ListComunicar = pListComunicar;

            Parametros _Parametros = new Parametros();
            // The driver key is read once from SharedPreferences through Parametros, on the thread
            // that builds the task.
            IdChofer = _Parametros.getString( context, Parametros.TipoS.IdChofer );
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            ComunicarBL.this.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                }
            });
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The callback receives the result field, not the parameter s, which doInBackground
            // always returns as "".
            ComunicarBL.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null)
                        callback.onDownloadFinished(result);
                }
            });
        }

        @Override
        protected String doInBackground(String... arg0 ) {

            // Sending must finish before saving so that GuardarComunicaciones stores the states
            // Comunicar2BL set.
            Comunicar2BL _Comunicar2BL = new Comunicar2BL( _ListComunicar, IdChofer );
            _Comunicar2BL.ComunicarTodo();

            GuardarComunicaciones();

            return "";
        }

        // Guarda en local el estado de todas las comunicaciones.
        private void GuardarComunicaciones()
        {
            ComunicarDAO _ComunicarDAO = new ComunicarDAO( context );
            _ComunicarDAO.open();

            for( int i=0; i<_ListComunicar.size(); i++ )
            {
                // Si no existe como comunicacion nueva en el Local
                if (_ListComunicar.get(i).getId() == 0)
                {
                    // An Id of 0 marks a record with no local row yet. It is inserted even if the
                    // send failed, with an untried state 0 stored as 1.
                    if (_ListComunicar.get(i).getIdEstado() == 0) _ListComunicar.get(i).setIdEstado(1);       // 0: Sin intentar, 1: Error, 2: Correcto
                    _ComunicarDAO.addComunicar(_ListComunicar.get(i));
                } else
                {


                    // For records already stored, only state 0 (promoted to 1) and state 2 are
                    // written; a record still in state 1 is not rewritten.
                    if (_ListComunicar.get(i).getIdEstado() == 0)
                    {
                        _ListComunicar.get(i).setIdEstado(1);
                        _ComunicarDAO.setComunicar( _ListComunicar.get(i) );
                    }

                    if (_ListComunicar.get(i).getIdEstado() == 2)
                    {
                        _ComunicarDAO.setComunicar( _ListComunicar.get(i) );
                    }
                }

                // A single record not in state 2 is enough for the whole batch to report "error".
                if (_ListComunicar.get(i).getIdEstado() != 2)
                {
                    result = "error";
                }
            }
            _ComunicarDAO.close();
        }


        public byte[] getBytesFromFile(String FileName) throws IOException {
            return getBytesFromFile(new File(FileName));
        }

        /**
         * Reads the whole file into one array. The loop is needed because read may return fewer
         * bytes than asked. If the stream ends before length bytes, IOException is thrown; the
         * length is cast to int, so files over Integer.MAX_VALUE bytes do not fit.
         */
        public byte[] getBytesFromFile(File file) throws IOException {
            InputStream is = new FileInputStream(file);
            // Get the size of the file
            int length = (int) file.length();

            byte[] bytes = new byte[length];

            // Read in the bytes
            int offset = 0;
            int numRead = 0;

            while (offset < bytes.length
                    && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
                offset += numRead;
            }

            // Ensure all the bytes have been read in
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file "+file.getName());
            }

            // Close the input stream and return bytes
            is.close();
            return bytes;
        }

    }
///////////////////////////////////////////////////////////////
    public interface AfterEnviarInterface {
        void onDownloadFinished(String result);
    }


///////////////////////////////////////////////////////////////

}
