/*
 * Holds one row of the IncidenciasTipo table as a serializable bean. IncidenciaTipoDAO fills all
 * six fields from columns of the same name and writes back every field except Id.
 */
package BaseDatos;

import java.io.Serializable;

public class IncidenciaTipo implements Serializable {
    /**
     * Set from the insert row id by addIncidenciaTipo, and used as the match key by
     * setIncidenciaTipo.
     */
    private long Id;
    private int IdTipo;
    private int IdServidor;
    private long IdNivel;
    private String Descripcion;
    /**
     * IncidenciaTipoDAO.getIncidencias filters on this value, and an empty string there selects
     * every group.
     */
    private String GrupoInc;

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        this.Id = id;
    }
    
    public int getIdTipo() {
        return IdTipo;
    }

    public void setIdTipo(int idtipo) {
        this.IdTipo = idtipo;
    }
    
    public int getIdServidor() {
        return IdServidor;
    }

    public void setIdServidor(int idservidor) {
        this.IdServidor = idservidor;
    }
  
    public long getIdNivel() {
        return IdNivel;
    }

    public void setIdNivel(long idnivel) {
        this.IdNivel = idnivel;
    }
    
    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.Descripcion = descripcion;
    }
    
    public String getGrupoInc() {
        return GrupoInc;
    }

    public void setGrupoInc(String grupoinc) {
        this.GrupoInc = grupoinc;
    }

}
