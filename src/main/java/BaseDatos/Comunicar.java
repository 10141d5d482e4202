/*
 * Holds one row of the Comunicar table as a serializable bean, and ComunicarDAO reads and writes
 * each field under the column of the same name. The bean itself checks nothing, so what a value
 * means comes only from the DAO queries that filter on IdClase, IdEstado and Campo.
 */
package BaseDatos;

import java.io.Serializable;

public class Comunicar implements Serializable {
    /**
     * This is the local row key. It stays 0 until ComunicarDAO.addComunicar stores the insert
     * result here, and updates and single-row deletes then match on it.
     */
    private long Id;
    private int IdClase;
    private int IdTipo;
    private long IdObjeto;
    private long IdServidor;
    private int IdOperacion;
    /**
     * ComunicarDAO.getFotosPtesBorrar compares this text with today's date written as ddMMyyyy.
     */
    private String Campo;
    private String Valor;
    private String Valor2;
    /**
     * ComunicarDAO uses this state three ways: it lists rows in state 1 or 2 for one class, counts
     * only state 1, and selects state 0 in its photo query.
     */
    private int IdEstado;
    
    public long getId() {
        return Id;
    }

    public void setId(long id) {
        this.Id = id;
    }

    public int getIdClase() {
        return IdClase;
    }

    public void setIdClase(int idclase) {
        this.IdClase = idclase;
    }
    
    public int getIdTipo() {
        return IdTipo;
    }

    public void setIdTipo(int idtipo) {
        this.IdTipo = idtipo;
    }

    public long getIdObjeto() {
        return IdObjeto;
    }

    public void setIdObjeto(long idobjeto) {
        this.IdObjeto = idobjeto;
    }

    public long getIdServidor() {
        return IdServidor;
    }

    public void setIdServidor(long idservidor) {
        this.IdServidor = idservidor;
    }
    
    public int getIdOperacion() {
        return IdOperacion;
    }

    public void setIdOperacion(int idoperacion) {
        this.IdOperacion = idoperacion;
    }
    
    public String getCampo() {
        return Campo;
    }

    public void setCampo(String campo) {
        this.Campo = campo;
    }
    
    public String getValor() {
        return Valor;
    }

    public void setValor(String valor) {
        this.Valor = valor;
    }

    public String getValor2() {
        return Valor2;
    }

    public void setValor2(String valor2) {
        this.Valor2 = valor2;
    }
    
    public int getIdEstado() {
        return IdEstado;
    }

    public void setIdEstado(int idestado) {
        this.IdEstado = idestado;
    }
}
