/*
 * Holds app-wide constants: web service base URLs, intent action strings, a notification channel
 * id and the local database version. It also holds mutable static ints shared by all code in the
 * process.
 */
package Adapters;

public class Tags {
    /**
     * Comunicar2BL prefixes every request with this value and builds the upload URL by replacing
     * its "services/anservice.svc/" segment. Any value assigned here must keep that segment and
     * the trailing slash.
     */
    public static String WebService = "http://www.tracking-service.example/services/anservice.svc/";
    public static String WebServiceTest1 = "http://test1.example/app/services/anservice.svc/";
    public static String WebServiceTest2 = "http://192.168.1.200/app/services/anservice.svc/";
    ///////////////////////////////////////////////////////////////////////////
    public static int APPOPEN = 0;
    /**
     * This is a mutable static, so it lives only as long as the process and returns to 0 after a
     * restart.
     */
    public static int VersionApkServer = 0;                           // Versión App en servidor
    public static final String ACTION_STRING_ACTIVITY = "es.garvifen.garvifen.ToActivity";
    public static final String ACTION_STRING_SERVICE = "es.garvifen.garvifen.ToService";
    public static final String GPS_SETPOSSERVICE_TOSERVICE = "es.garvifen.garvifen.GPSSetPosServiceToService";
    public static final String FOTO_SERVICE_TOSERVICE = "es.garvifen.garvifen.FotoServiceToService";
    public static final String FOTO_SERVICE_TOACTIVITY = "es.garvifen.garvifen.FotoServiceToActivity";
    public static final String CARGARCAMION_SERVICE_TOSERVICE = "es.garvifen.garvifen.CargarCamionServiceToService";
    public static final String CARGARCAMION_SERVICE_TOACTIVITY = "es.garvifen.garvifen.CargarCamionServiceToActivity";
    public static final String CHANNEL_ID = "garvifen_notificacion_00";
    public static final int DATABASE_VERSION = 27;
}
