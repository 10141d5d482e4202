/*
 * Carries one record as a serializable bean, with a plain getter and setter per field and no logic
 * between them. Nothing here validates, links or derives one field from another, so any
 * consistency between related fields depends on the code that fills the object. Every field is a
 * primitive, a String or a Double, so no getter hands out state a caller could change in place. No
 * serialVersionUID is declared, so Java derives one from the class shape, and adding, removing or
 * retyping a field makes previously serialized instances fail to deserialize.
 */
package BaseDatos;

import java.io.Serializable;

public class Servicio implements Serializable {
    /**
     * Defaults to 0 until set. The class does not relate it to IdServidor, which is a separate
     * long.
     */
    private long Id;
    private String Numero;
    private String Rotulo;
    private String Poblacion;
    private String Direccion;
    /**
     * A plain int with no lower bound. CodBultos is a separate String, and nothing keeps the two
     * in step.
     */
    private int Bultos;
    /**
     * Kilos, Volumen, Debidos and Reembolso default to 0.0, so an unset value cannot be told apart
     * from a real zero.
     */
    private double Kilos;
    private double Volumen;
    private double Debidos;
    private double Reembolso;
    private String Telefono;
    /**
     * IdEstado and IdTipo accept any int, with no range check, and both default to 0.
     */
    private int IdEstado;
    private int IdTipo;
    /**
     * A long, while IncidenciaTipo keeps its IdServidor as an int.
     */
    private long IdServidor;
    private String Franja;
    private String Horario;
    private String Notas;
    private String Medidas;
    /**
     * Defaults to 0. Nothing here keeps values unique across instances.
     */
    private int Orden;
    /**
     * The fields ending in 2 and those ending in 3 form two parallel groups of seven with the same
     * stems, Nombre to Telefono. The unsuffixed set has only Rotulo, Poblacion, Direccion and
     * Telefono.
     */
    private String Nombre2;
    private String Direccion2;
    private String CodPostal2;
    private String Nacion2;
    private String Poblacion2;
    private String Provincia2;
    private String Telefono2;
    /**
     * Longitud and Latitud are boxed Doubles, so they default to null rather than 0.0. Assigning
     * either getter's result to a double while it is unset throws NullPointerException on
     * unboxing.
     */
    private Double Longitud;
    private Double Latitud;
    private int IdCambio;
    /**
     * Defaults to 0, and this class fixes no unit or meaning for the number.
     */
    private long FechaAltaAndroid;
    /**
     * This group mirrors the group ending in 2, field for field, with the same types.
     */
    private String Nombre3;
    private String Direccion3;
    private String CodPostal3;
    private String Nacion3;
    private String Poblacion3;
    private String Provincia3;
    private String Telefono3;
    private String Ordenante;
    /**
     * The default is null. Passing a null value straight as the group argument of
     * IncidenciaTipoDAO.getIncidencias throws there, because that method calls equals on it, while
     * an empty string selects all groups.
     */
    private String GrupoInc;
    private String Ref;
    /**
     * LecturaBultosEntrega and EntregaFirma are plain ints that default to 0, and the class does
     * not restrict them to any set of values.
     */
    private int LecturaBultosEntrega;
    private int EntregaFirma;
    /**
     * Kept as text, independent of the int Bultos. Nothing checks that the two agree.
     */
    private String CodBultos;
    private String OriNombre;
    
    public long getId() {
        return Id;
    }

    public void setId(long id) {
        this.Id = id;
    }

    public String getNumero() {
        return Numero;
    }

    public void setNumero(String numero) {
        this.Numero = numero;
    }

    public String getPoblacion() {
        return Poblacion;
    }

    public void setPoblacion(String poblacion) {
        this.Poblacion = poblacion;
    }
    
    public String getRotulo() {
        return Rotulo;
    }

    public void setRotulo(String rotulo) {
        this.Rotulo = rotulo;
    }
    
    public String getDireccion() {
        return Direccion;
    }

    public void setDireccion(String direccion) {
        this.Direccion = direccion;
    }
    
    public int getBultos() {
        return Bultos;
    }

    public void setBultos(int bultos) {
        this.Bultos = bultos;
    }
    
    public double getKilos() {
        return Kilos;
    }

    public void setKilos(double kilos) {
        this.Kilos = kilos;
    }
  
    public double getVolumen() {
        return Volumen;
    }

    public void setVolumen(double volumen) {
        this.Volumen = volumen;
    }
    
    public double getDebidos() {
        return Debidos;
    }

    public void setDebidos(double debidos) {
        this.Debidos = debidos;
    }

    public double getReembolso() {
        return Reembolso;
    }

    public void setReembolso(double reembolso) {
        this.Reembolso = reembolso;
    }
    
    public String getTelefono() {
        return Telefono;
    }

    public void setTelefono(String telefono) {
        this.Telefono = telefono;
    }
    
    public int getIdEstado() {
        return IdEstado;
    }

    public void setIdEstado(int idestado) {
        this.IdEstado = idestado;
    }

    public int getIdTipo() {
        return IdTipo;
    }

    public void setIdTipo(int idtipo) {
        this.IdTipo = idtipo;
    }

    public long getIdServidor() {
        return IdServidor;
    }

    public void setIdServidor(long idservidor) {
        this.IdServidor = idservidor;
    }
    
    public String getFranja() {
        return Franja;
    }

    public void setFranja(String franja) {
        this.Franja = franja;
    }
    
    public String getHorario() {
        return Horario;
    }

    public void setHorario(String horario) {
        this.Horario = horario;
    }

    public String getNotas() {
        return Notas;
    }

    public void setNotas(String notas) {
        this.Notas = notas;
    }
    
    public String getMedidas() {
        return Medidas;
    }

    public void setMedidas(String medidas) {
        this.Medidas = medidas;
    }
    
    public int getOrden() {
        return Orden;
    }

    public void setOrden(int orden) {
        this.Orden = orden;
    }

    public String getNombre2() {
        return Nombre2;
    }

    public void setNombre2(String nombre2) {
        this.Nombre2 = nombre2;
    }

    public String getDireccion2() {
        return Direccion2;
    }

    public void setDireccion2(String direccion2) {
        this.Direccion2 = direccion2;
    }

    public String getCodPostal2() {
        return CodPostal2;
    }

    public void setCodPostal2(String codPostal2) {
        this.CodPostal2 = codPostal2;
    }
    
    public String getNacion2() {
        return Nacion2;
    }
    
    public void setNacion2(String nacion2) {
        this.Nacion2 = nacion2;
    }

    public String getPoblacion2() {
        return Poblacion2;
    }

    public void setPoblacion2(String poblacion2) {
        this.Poblacion2 = poblacion2;
    }
    
    public String getProvincia2() {
        return Provincia2;
    }
    
    public void setProvincia2(String provincia2) {
        this.Provincia2 = provincia2;
    }
    
    public String getTelefono2() {
        return Telefono2;
    }
    
    public void setTelefono2(String telefono2) {
        this.Telefono2 = telefono2;
    }
    
    public Double getLongitud(){
        return Longitud;
    }
    
    /**
     * Accepts null and sets only the longitude, so Longitud can be null while Latitud holds a
     * value, or the reverse.
     */
    public void setLongitud(Double longitud){
        this.Longitud = longitud;
    }
    
    public Double getLatitud() {
        return Latitud;
    }

    public void setLatitud(Double latitud) {
        this.Latitud=latitud;
    }

    public int getIdCambio() {
        return IdCambio;
    }

    public void setIdCambio(int idcambio) {
        this.IdCambio=idcambio;
    }

    public long getFechaAltaAndroid() {
        return FechaAltaAndroid;
    }

    public void setFechaAltaAndroid(long fechaAltaAndroid) {
        // Assigns without this. because the parameter's lowercase first letter already keeps it
        // distinct from the field.
        FechaAltaAndroid = fechaAltaAndroid;
    }

    public String getNombre3() {
        return Nombre3;
    }

    public void setNombre3(String nombre3) {
        this.Nombre3 = nombre3;
    }

    public String getDireccion3() {
        return Direccion3;
    }

    public void setDireccion3(String direccion3) {
        this.Direccion3 = direccion3;
    }
    
    public String getCodPostal3() {
        return CodPostal3;
    }

    public void setCodPostal3(String codPostal3) {
        this.CodPostal3= codPostal3;
    }

    public String getNacion3() {
        return Nacion3;
    }

    public void setNacion3(String nacion3) {
        this.Nacion3= nacion3;
    }
    
    public String getPoblacion3() {
        return Poblacion3;
    }

    public void setPoblacion3(String poblacion3) {
        this.Poblacion3= poblacion3;
    }

    public String getProvincia3() {
        return Provincia3;
    }

    public void setProvincia3(String provincia3) {
        this.Provincia3= provincia3;
    }
    
    public String getTelefono3() {
        return Telefono3;
    }

    public void setTelefono3(String telefono3) {
        this.Telefono3 = telefono3;
    }

    public String getOrdenante() {
        return Ordenante;
    }

    public void setOrdenante(String ordenante) {
        this.Ordenante=ordenante;
    }
    
    public String getGrupoInc() {
        return GrupoInc;
    }

    public void setGrupoInc(String grupoinc) {
        // Stores the value as given, null included, which matters for the getIncidencias call
        // described on the field.
        this.GrupoInc=grupoinc;
    }
    
    public String getRef() {
        return Ref;
    }

    public void setRef(String ref) {
        this.Ref=ref;
    }
    
    public int getLecturaBultosEntrega() {
        return LecturaBultosEntrega;
    }

    public void setLecturaBultosEntrega(int lecturabultosentrega) {
        this.LecturaBultosEntrega=lecturabultosentrega;
    }

    public int getEntregaFirma() {
        return EntregaFirma;
    }

    public void setEntregaFirma(int entregafirma) {
        this.EntregaFirma=entregafirma;
    }

    public String getCodBultos(){
        return CodBultos;
    }

    public void setCodBultos(String codBultos){
        this.CodBultos=codBultos;
    }

    public String getOriNombre() {
        return OriNombre;
    }

    /**
     * Like every setter in this class, it stores the reference as given, null included, with no
     * trimming or checking.
     */
    public void setOriNombre(String oriNombre) {
        this.OriNombre = oriNombre;
    }
}
