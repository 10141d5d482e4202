/*
 * Sends queued Comunicar records to a remote service and records success on each record.
 * ComunicarTodo walks the caller's list, skips records already in state 2, and sends photo classes
 * 3, 4 and 11 as a multipart upload through HttpFileUpload. Every other class becomes a GET
 * request built from the URL templates below. Results are written only into the records' IdEstado,
 * so the caller must read the same list afterwards to store them. All calls block on the network,
 * so they must run off the main thread.
 */
package Adapters;

import BaseDatos.Comunicar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class Comunicar2BL {

    private List<Comunicar> _ListComunicar;

    /**
     * Each template is relative to Tags.WebService. String.replace substitutes every literal
     * occurrence of a {Name} placeholder.
     */
    private String UrlSetRecEntCommBase = "SetRealizado/?IdServidor={IdServidor}&ClaveChofer={ClaveChofer}&Fecha={Fecha}";
    private String UrlSetIncidenciaBase = "SetIncidencia/?IdServidor={IdServidor}&IdTipoIncidencia={IdTipoIncidencia}&ClaveChofer={ClaveChofer}&Descripcion={Descripcion}";
    private String UrlSetServicioLeidoBase = "SetServicioLeido/?IdServidor={IdServidor}&ClaveChofer={ClaveChofer}";
    private String UrlSetNotificacionBase = "SetNotificacion/?IdTipo={IdTipo}&Campo={Campo}&Valor={Valor}&ClaveChofer={ClaveChofer}";
    private String UrlSetBultoLeidoBase = "SetBultoLeido/?IdServidor={IdServidor}&Campo={Campo}&Valor={Valor}&ClaveChofer={ClaveChofer}";

    /**
     * Appended as ClaveChofer to every request and upload.
     */
    String IdChofer = "";

///////////////////////////////////////////////////////////////////////////////////////////
    public Comunicar2BL( List<Comunicar> pListComunicar, String pIdChofer )
    {
        _ListComunicar = pListComunicar;
        IdChofer = pIdChofer;
    }
///////////////////////////////////////////////////////////////////////////////////////////
    public void ComunicarTodo()
    {
        // Records are updated in place, never removed, so the list keeps its size and order.
        for( int i=0; i<_ListComunicar.size(); i++ )
        {
            Comunicar _Comunicar = _ListComunicar.get(i);

            if ( _Comunicar.getIdEstado() != 2)     // 2: Correcto
            {
                if ( _Comunicar.getIdClase() == 3 || _Comunicar.getIdClase() == 4 || _Comunicar.getIdClase() == 11) ComunicarFoto( _Comunicar ); else
                    ComunicarEvento( _Comunicar );
            }
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////
    private void ComunicarEvento(Comunicar _Comunicar)
    {
        try
        {
            // An IdClase not matched below leaves UrlEvento empty, so the request goes to the bare
            // service base URL.
            String UrlEvento = "";
            // ClaveChofer joins the driver key and the operation id with '|', so driver "A7" and
            // operation 15 give "A7|15". Valor goes into Fecha without URL encoding.
            if (_Comunicar.getIdClase() == 1) UrlEvento = UrlSetRecEntCommBase.replace("{IdServidor}", "" + _Comunicar.getIdServidor() ).replace( "{ClaveChofer}", "" + this.IdChofer + "|" + _Comunicar.getIdOperacion() ).replace( "{Fecha}", "" + _Comunicar.getValor() );
            if (_Comunicar.getIdClase() == 2)
            {
                // Only the description is encoded here: "Caja rota" becomes "Caja+rota".
                // UnsupportedEncodingException is an IOException, so the outer catch handles it.
                String TmpValor = URLEncoder.encode( _Comunicar.getValor(), "utf-8" );      // Caracteres Especiales
                UrlEvento = UrlSetIncidenciaBase.replace("{IdServidor}", "" + _Comunicar.getIdServidor() ).replace( "{IdTipoIncidencia}", "" + _Comunicar.getIdObjeto() ).replace( "{ClaveChofer}", "" + this.IdChofer ).replace( "{Descripcion}", "" + TmpValor );

            }
            if (_Comunicar.getIdClase() == 8)
            {
                UrlEvento = UrlSetServicioLeidoBase.replace( "{IdServidor}", "" + _Comunicar.getIdServidor() ).replace( "{ClaveChofer}", "" + this.IdChofer );
            }
            // Notificaciones
            if ( _Comunicar.getIdClase() == 9)
            {
                // Campo is encoded and Valor is inserted as it is. A null Campo becomes the text
                // "null" through string concatenation before encoding.
                String TmpCampo = URLEncoder.encode("" + _Comunicar.getCampo(), "utf-8" );          // Caracteres Especiales
                UrlEvento = UrlSetNotificacionBase.replace( "{ClaveChofer}", "" + this.IdChofer ).replace( "{IdTipo}", "" + _Comunicar.getIdTipo() ).replace( "{Campo}", "" + TmpCampo ).replace( "{Valor}", "" + _Comunicar.getValor() );
            }
            // Marca lectura de bulto
            if ( _Comunicar.getIdClase() == 10)
            {
                // IdServidor is filled from IdObjeto, not from getIdServidor. Valor is encoded and
                // Campo is not.
                UrlEvento = UrlSetBultoLeidoBase.replace( "{IdServidor}", "" + _Comunicar.getIdObjeto() ).replace( "{Campo}", "" + _Comunicar.getCampo() ).replace( "{Valor}", "" + URLEncoder.encode( "" + _Comunicar.getValor(), "utf-8" ) ).replace( "{ClaveChofer}", "" + this.IdChofer );
            }
            URL url = new URL(Tags.WebService + UrlEvento);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");

            try
            {
                // getResponseCode sends the request. For a 4xx or 5xx status, getInputStream then
                // throws IOException, which the inner catch logs, leaving the state unchanged.
                urlConnection.getResponseCode();

                BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuffer result = new StringBuffer();
                String line = "";
                while ((line = rd.readLine()) != null)
                {
                    result.append(line);
                }
                rd.close();

                // The reply is an XML boolean. Stripping its wrapper tags and newlines leaves the
                // bare text, and only exactly "true" sets state 2; any other reply leaves the
                // state as it was.
                String MsgErrorLimpio =  result.toString();
                MsgErrorLimpio = MsgErrorLimpio.replace( "<boolean xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "" );
                MsgErrorLimpio = MsgErrorLimpio.replace( "</boolean>", "");
                MsgErrorLimpio = MsgErrorLimpio.replace( "\n", "");

                if (MsgErrorLimpio.equals("true")) _Comunicar.setIdEstado( 2 );
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally
            {
                // Runs whether reading succeeded or failed, so the connection is always released.
                urlConnection.disconnect();
            }


        } catch (IOException ex) {
            // Catches malformed URL and encoding errors; the record keeps its state.
            ex.printStackTrace();
        }
    }



////////////////////////////////////////////////////////////////////////////////
private void ComunicarFoto( Comunicar _Comunicar )
{
    try
    {
        // IdTipo is sent as IdTipo and IdObjeto as Orientacion, while IdServidor is sent under the
        // name IdObjeto.
        int IpTipo = _Comunicar.getIdTipo();
        long IpIdObjeto = _Comunicar.getIdObjeto();

        // EXTRAEMOS EL NOMBRE DEL ARCHIVO DE IMAGEN:
        String IpPathFileImagen = _Comunicar.getValor();
        // The upload name is the last segment after '/', so "/sdcard/fotos/img_12.jpg" gives
        // "img_12.jpg". A path without '/' is used whole.
        String[] IpPathFileImagenExplode = IpPathFileImagen.split("/");
        String IpFileImagen = IpPathFileImagenExplode[IpPathFileImagenExplode.length-1];

        // LEEMOS LA IMAGEN:
        FileInputStream fileInputStream = new FileInputStream( IpPathFileImagen );

        // The upload URL is Tags.WebService with its service path replaced by the upload page. If
        // WebService lacks that segment, the URL stays unchanged.
        HttpFileUpload Enviar = new HttpFileUpload(  Tags.WebService.replace( "services/anservice.svc/","services/SubirFoto.aspx"),  IpFileImagen );
        Enviar.AddParam( "ClaveChofer", this.IdChofer );
        Enviar.AddParam( "IdClase", "" + _Comunicar.getIdClase() );
        Enviar.AddParam( "IdObjeto", "" + _Comunicar.getIdServidor() );
        Enviar.AddParam( "Orientacion", "" + IpIdObjeto );
        Enviar.AddParam( "IdTipo", "" + IpTipo );
        Enviar.AddParam( "DatosExtra", "" + _Comunicar.getValor2() );

        String response = Enviar.Send_Now( fileInputStream );

        // An empty response means success, so the record becomes state 2 and its local image is
        // deleted. A non-empty response keeps both the state and the file.
        if ( response.equals( "") )
        {
            _Comunicar.setIdEstado(2);
            File FicheroBorrar = new File( IpPathFileImagen );
            if (FicheroBorrar.exists()) FicheroBorrar.delete();
        }
    } catch (FileNotFoundException e) {         // El archivo ya no existe, así que dejamos como correcto para borrarlo de la lista de comunicaciones
        _Comunicar.setIdEstado(2);
    }
    catch (Exception e) { _Comunicar.setIdEstado(2);}     // No se puede enviar, lo marcamos como correcto para borrarlo de la lista de comunicaciones

}

}
