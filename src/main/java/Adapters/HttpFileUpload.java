/*
 * Sends text fields and one file to a URL as a single multipart/form-data POST and hands back the
 * response body as a string. The constructor fixes the URL and the file name reported to the
 * server, AddParam queues fields in call order, and Send_Now writes every field, then the file
 * part, then the closing boundary, before it reads the reply. I/O failures and error statuses come
 * back as text rather than exceptions, so callers can tell the outcome only from the returned
 * string.
 */
package Adapters;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sube un fichero por POST multipart/form-data: cada parametro va como campo y el fichero con su
 * nombre. Send_Now devuelve el cuerpo de la respuesta: "" si el servidor lo ha aceptado, un texto
 * no vacio si ha fallado.
 */
public class HttpFileUpload {
    /**
     * This boundary separates the parts. It must not occur inside any field value or the file
     * bytes, or the server would split the body at that point.
     */
    private static final String LIMITE = "----GarviFenLimite";
    /**
     * Multipart framing needs CRLF line ends, not the platform line separator.
     */
    private static final String FIN_LINEA = "\r\n";

    private String Url;
    private String FileName;
    /**
     * Each entry is a {name, value} pair. Duplicate names are kept and sent as separate fields, in
     * insertion order.
     */
    private List<String[]> Parametros = new ArrayList<>();

    public HttpFileUpload(String pUrl, String pFileName) {
        Url = pUrl;
        FileName = pFileName;
    }

    public void AddParam(String pNombre, String pValor) {
        Parametros.add(new String[] { pNombre, pValor });
    }

    /**
     * Copies the caller's stream into the request in 8 KB chunks and closes it once it is copied.
     * The reply lines are joined with no separator, so a body "a\nb" comes back as "ab".
     */
    public String Send_Now(FileInputStream pFichero) {
        HttpURLConnection conexion = null;
        try {
            conexion = (HttpURLConnection) new URL(Url).openConnection();
            conexion.setDoOutput(true);
            conexion.setUseCaches(false);
            conexion.setRequestMethod("POST");
            conexion.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + LIMITE);

            DataOutputStream salida = new DataOutputStream(conexion.getOutputStream());
            // Each field becomes its own part: a boundary line, a Content-Disposition header, a
            // blank line, the value, then CRLF, all encoded as UTF-8.
            for (String[] param : Parametros) {
                salida.write(("--" + LIMITE + FIN_LINEA
                        + "Content-Disposition: form-data; name=\"" + param[0] + "\"" + FIN_LINEA + FIN_LINEA
                        + param[1] + FIN_LINEA).getBytes("UTF-8"));
            }
            // The file part always uses the field name "uploadedfile" and comes after all the
            // parameters.
            salida.write(("--" + LIMITE + FIN_LINEA
                    + "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + FileName + "\"" + FIN_LINEA
                    + "Content-Type: application/octet-stream" + FIN_LINEA + FIN_LINEA).getBytes("UTF-8"));
            byte[] buffer = new byte[8192];
            int leidos;
            while ((leidos = pFichero.read(buffer)) != -1) {
                salida.write(buffer, 0, leidos);
            }
            pFichero.close();
            // The leading CRLF ends the file bytes, and the boundary followed by "--" closes the
            // whole body.
            salida.write((FIN_LINEA + "--" + LIMITE + "--" + FIN_LINEA).getBytes("UTF-8"));
            salida.flush();
            salida.close();

            int codigo = conexion.getResponseCode();
            // For statuses of 400 and above the body is on the error stream, and getInputStream
            // would throw. getErrorStream may return null, hence the check below.
            InputStream entrada = codigo < 400 ? conexion.getInputStream() : conexion.getErrorStream();
            StringBuilder respuesta = new StringBuilder();
            if (entrada != null) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(entrada, "UTF-8"));
                String linea;
                while ((linea = rd.readLine()) != null) {
                    respuesta.append(linea);
                }
                rd.close();
            }
            // An error status with an empty body still returns a non-empty message. For example, a
            // 500 with no body gives "Error HTTP 500".
            if (codigo >= 400 && respuesta.length() == 0) {
                return "Error HTTP " + codigo;
            }
            return respuesta.toString();
        } catch (IOException e) {
            // Connection and stream failures, such as an unreachable host, are turned into a
            // message instead of being thrown.
            return "Error de conexión: " + e.getMessage();
        } finally {
            if (conexion != null) conexion.disconnect();
        }
    }
}
