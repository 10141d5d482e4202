/*
 * STAND-IN for the company's web service (services/anservice.svc/ and services/SubirFoto.aspx),
 * which can't be had here. A small working server on 127.0.0.1 and a free port, seeded from
 * stubs/servidor/datos.json: it answers every call the app makes, in the wrapped forms the app
 * parses, keeps its state (keys, services, incidents, reads, positions, tokens, albaranes, photos)
 * and prints one line per call received.
 */
package servidor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs a loopback HTTP server on a free port, where one daemon thread accepts connections one at a
 * time and passes each to a synchronized handler. The handler parses the request line, headers and
 * Content-Length body by hand, takes the method name from the path, and answers with a small
 * XML-wrapped string, int or boolean, or with a 500 response when JSON handling fails. Query
 * methods build their replies from the drivers, incident types and albarán codes loaded from the
 * JSON file. Action methods change service states, bundle codes and each driver's IdCambio
 * counter, and record their parameters in recibidos. Multipart photo uploads are split on their
 * boundary, and the file part is written into carpetaFotos.
 */
public class ServidorGarviFen {
    private static final String NS = " xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">";

    /** Each call received: its path and its decoded parameters (or form fields for a photo). */
    public final List<Map<String, String>> llamadas = new ArrayList<>();
    /** Drivers by key, each with its parameters, services and change counter (IdCambio). */
    public final Map<String, JSONObject> choferes = new HashMap<>();
    /** Incidents, notices, positions and tokens received, in arrival order. */
    public final List<Map<String, String>> recibidos = new ArrayList<>();
    /** Albarán codes a driver has loaded with SetEscanerAlbaran. */
    public final Set<String> albaranesCargados = new HashSet<>();
    /** Keys accepted by SincronizarMovil and not yet released with EliminarClave. */
    public final Set<String> clavesVinculadas = new HashSet<>();
    public final File carpetaFotos;
    public int versionApk;

    private final JSONArray tiposIncidencias;
    private final Set<String> albaranes = new HashSet<>();
    private final Set<String> tiposDescargados = new HashSet<>();
    /** Plain sockets: the app sends '|' unencoded in queries, which the JDK's HttpServer refuses. */
    private final ServerSocket socket;

    public ServidorGarviFen(File datos, File carpetaFotos) throws IOException, JSONException {
        JSONObject raiz = new JSONObject(new String(Files.readAllBytes(datos.toPath()), StandardCharsets.UTF_8));
        versionApk = raiz.getInt("VersionApk");
        tiposIncidencias = raiz.getJSONArray("TiposIncidencias");
        JSONArray alb = raiz.getJSONArray("Albaranes");
        for (int i = 0; i < alb.length(); i++) albaranes.add(alb.getString(i));
        JSONArray ch = raiz.getJSONArray("Choferes");
        for (int i = 0; i < ch.length(); i++) choferes.put(ch.getJSONObject(i).getString("Clave"), ch.getJSONObject(i));
        this.carpetaFotos = carpetaFotos;
        carpetaFotos.mkdirs();
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread hilo = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket s = socket.accept()) {
                    atender(s);
                } catch (IOException e) {
                    // closed, or a client that went away
                }
            }
        });
        hilo.setDaemon(true);
        hilo.start();
    }

    /** Base URL to put in Tags.WebService; prefijo tells environments apart, e.g. "test1/". */
    public String url(String prefijo) {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/" + prefijo + "services/anservice.svc/";
    }

    public void parar() throws IOException {
        socket.close();
    }

    public synchronized JSONObject servicio(String clave, long id) throws JSONException {
        JSONArray lista = choferes.get(clave).getJSONArray("Servicios");
        for (int i = 0; i < lista.length(); i++)
            if (lista.getJSONObject(i).getLong("Id") == id) return lista.getJSONObject(i);
        return null;
    }

    private synchronized void atender(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        String[] peticion = linea(in).split(" ");
        Map<String, String> cabeceras = new HashMap<>();
        for (String l = linea(in); !l.isEmpty(); l = linea(in))
            cabeceras.put(l.substring(0, l.indexOf(':')).toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
        byte[] datos = new byte[Integer.parseInt(cabeceras.getOrDefault("content-length", "0"))];
        in.readFully(datos);
        String ruta = peticion[1].split("\\?", 2)[0];
        String q = peticion[1].contains("?") ? peticion[1].split("\\?", 2)[1] : null;
        String metodo = ruta.replaceAll(".*/(SubirFoto\\.aspx|anservice\\.svc/([^/]+)).*", "$1");
        if (metodo.startsWith("anservice.svc/")) metodo = metodo.substring(14);
        Map<String, String> p = new HashMap<>();
        String respuesta;
        try {
            if (metodo.equals("SubirFoto.aspx")) {
                respuesta = subirFoto(cabeceras.get("content-type"), datos, p);
            } else {
                if (q != null) for (String par : q.split("&")) {
                    String[] kv = par.split("=", 2);
                    p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                respuesta = responder(metodo, p);
            }
        } catch (JSONException e) {
            respuesta = null;
        }
        p.put("_ruta", ruta);
        llamadas.add(p);
        System.out.println("[servidor] " + peticion[0] + " " + metodo + " " + p);
        byte[] cuerpo = (respuesta == null ? "Error" : respuesta).getBytes(StandardCharsets.UTF_8);
        OutputStream os = s.getOutputStream();
        os.write(((respuesta == null ? "HTTP/1.1 500 Error" : "HTTP/1.1 200 OK") + "\r\nContent-Type: text/xml; charset=utf-8\r\n"
                + "Content-Length: " + cuerpo.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        os.write(cuerpo);
        os.flush();
    }

    private static String linea(DataInputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') b.write(c);
        return b.toString("UTF-8");
    }

    private String responder(String metodo, Map<String, String> p) throws JSONException {
        String clave = p.containsKey("Clave") ? p.get("Clave") : p.getOrDefault("ClaveChofer", "");
        if (clave.contains("|")) clave = clave.substring(0, clave.indexOf('|'));
        JSONObject chofer = choferes.get(clave);
        switch (metodo) {
            case "SincronizarMovil":
                if (chofer != null) clavesVinculadas.add(clave);
                return cadena(new JSONObject().put("Config", new JSONObject()
                        .put("ClaveCorrecta", chofer != null)
                        .put("Mensaje", chofer != null ? "Bienvenido " + chofer.getString("Nombre") : "Clave " + clave + " no válida")).toString());
            case "GetParametros":
                JSONObject config = new JSONObject();
                if (chofer != null) for (String k : new String[] {"ModoEntregaAlbaranes", "ModoUsoGPS", "PermiteEscanerAlbaran"})
                    config.put(k, chofer.getInt(k));
                return cadena(new JSONObject().put("Config", config).toString());
            case "GetTiposIncidencias":
                boolean cambios = chofer != null && ("1".equals(p.get("Obligar")) || tiposDescargados.add(clave));
                return cadena(new JSONObject().put("Cambios", cambios).put("list", cambios ? tiposIncidencias : new JSONArray()).toString());
            case "getservicios":
                if (chofer == null) return cadena(new JSONObject().put("Cambios", false).put("IdCambio", 0).put("list", new JSONArray()).toString());
                boolean hay = !String.valueOf(chofer.getLong("IdCambio")).equals(p.get("IdCambio"));
                return cadena(new JSONObject().put("Cambios", hay).put("IdCambio", chofer.getLong("IdCambio"))
                        .put("list", hay ? chofer.getJSONArray("Servicios") : new JSONArray()).toString());
            case "GetVersionApk":
                return "<int" + NS + versionApk + "</int>";
            case "SetEscanerAlbaran":
                if (chofer == null) return cadena("0|Clave no válida");
                String codigo = p.get("Escaner");
                if (!albaranes.contains(codigo)) return cadena("0|Albarán " + codigo + " no encontrado");
                if ("1".equals(p.get("IdOperacion")))
                    return cadena(albaranesCargados.remove(codigo) ? "1|Albarán " + codigo + " quitado" : "0|El albarán " + codigo + " no estaba añadido");
                albaranesCargados.add(codigo);
                return cadena("1|Albarán " + codigo + " añadido");
        }
        return "<boolean" + NS + (chofer != null && accion(metodo, chofer, p)) + "</boolean>";
    }

    /** The calls answered with a boolean: true when the action was taken. */
    private boolean accion(String metodo, JSONObject chofer, Map<String, String> p) throws JSONException {
        JSONObject serv = p.containsKey("IdServidor") ? servicio(chofer.getString("Clave"), Long.parseLong(p.get("IdServidor"))) : null;
        switch (metodo) {
            case "EliminarClave":
                clavesVinculadas.remove(chofer.getString("Clave"));
                break;
            case "SetRealizado":
                if (serv == null) return false;
                serv.put("IdEstado", serv.getInt("IdEstado") == 3 ? 4 : 2);
                break;
            case "SetIncidencia":
                if (serv == null) return false;
                serv.put("IdEstado", serv.getInt("IdEstado") == 2 ? 4 : 3);
                break;
            case "SetServicioLeido":
                if (serv == null) return false;
                serv.put("IdCambio", 0);
                break;
            case "SetBultoLeido":
                if (serv == null) return false;
                String cod = "|" + serv.getString("CodBultos") + "|";
                if (!cod.contains("|0" + p.get("Valor") + "|") && !cod.contains("|1" + p.get("Valor") + "|")) return false;
                cod = cod.replace("|0" + p.get("Valor") + "|", "|1" + p.get("Valor") + "|");
                serv.put("CodBultos", cod.substring(1, cod.length() - 1));
                break;
            case "SetPosServicio":
                if (serv == null) return false;
            case "SetPos":
            case "SetNotificacion":
            case "SetTokenNotificaciones":
                break;
            default:
                return false;
        }
        p.put("_metodo", metodo);
        recibidos.add(p);
        if (serv != null && !metodo.equals("SetPosServicio")) chofer.put("IdCambio", chofer.getLong("IdCambio") + 1);
        return true;
    }

    private String subirFoto(String tipo, byte[] datos, Map<String, String> campos) throws IOException {
        String limite = "--" + tipo.substring(tipo.indexOf("boundary=") + 9);
        String cuerpo = new String(datos, StandardCharsets.ISO_8859_1);
        String nombre = null;
        byte[] fichero = null;
        for (String parte : cuerpo.split(limite)) {
            int fin = parte.indexOf("\r\n\r\n");
            if (fin < 0) continue;
            String cabecera = parte.substring(0, fin);
            String valor = parte.substring(fin + 4, parte.length() - 2);
            String campo = cabecera.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (cabecera.contains("filename=\"")) {
                nombre = cabecera.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                fichero = valor.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                campos.put(campo, new String(valor.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (!choferes.containsKey(campos.getOrDefault("ClaveChofer", ""))) return "Clave no válida";
        if (nombre == null || fichero == null || fichero.length == 0) return "Falta el fichero";
        File destino = new File(carpetaFotos, nombre);
        Files.write(destino.toPath(), fichero);
        campos.put("_fichero", destino.getPath());
        campos.put("_metodo", "SubirFoto");
        recibidos.add(campos);
        return "";
    }

    private static String cadena(String texto) {
        return "<string" + NS + texto + "</string>";
    }
}
