/*
 * Binds a list of Servicio records to RecyclerView rows, one inflated adapter1_view layout per
 * row. onCreateViewHolder inflates the row, and the ViewHolder looks up its child views once.
 * onBindViewHolder then fills those views from the record at the given position, choosing state
 * text, icon, strike-through and an alert panel from the record's numeric codes. A tap on a row
 * flashes its background and passes the position to the listener set through
 * SetOnAdapterItemClick.
 */
package Adapters;

import BaseDatos.Servicio;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.garvifen.garvifen.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Adapter1 extends RecyclerView.Adapter<Adapter1.ViewHolder> {
    /**
     * Held by reference; SetDataset swaps the list without calling any notify method, so the
     * caller must tell the RecyclerView that the data changed.
     */
    private List<Servicio> mDataset;

    ////////////////////////////////////////////////
    public Adapter1( List<Servicio> myDataset )
    {
        mDataset = myDataset;
    }
    ////////////////////////////////////////////////
    public Adapter1()
    {
        this.mDataset = new ArrayList<Servicio>();
    }
    ////////////////////////////////////////
    public void SetDataset( List<Servicio> pDataset )
    {
        this.mDataset = pDataset;
    }
    ////////////////////////////////////////
    public List<Servicio> GetDataset( )
    {
        return this.mDataset;
    }
    ////////////////////////////////////////
    public Servicio itemAt(int position)
    {
        // Uses List.get, so a position outside 0 to size-1 throws IndexOutOfBoundsException.
        return mDataset.get(position);
    }
    ////////////////////////////////////////
    OnAdapterItemClickListener mItemClickListener;

    /**
     * Only one listener is kept; a later call replaces the earlier one, and null turns off all
     * click handling in ViewHolder.onClick, including the highlight.
     */
    public void SetOnAdapterItemClick( final OnAdapterItemClickListener pItemClickListener )
    {
        mItemClickListener = pItemClickListener;
    }

    public interface OnAdapterItemClickListener
    {
        public void onItemClick( View itemView, int position );
    }
    ////////////////////////////////////////
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row XML's layout params are applied, but attachToRoot is
        // false because the RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter1_view, parent, false);
        ViewHolder vh = new ViewHolder(view);

        return vh;
    }
    ////////////////////////////////////////
    @Override
    public void onBindViewHolder( ViewHolder holder, int position )
    {
        holder.Rotulo.setText( mDataset.get(position).getRotulo() );
        holder.Numero.setText( mDataset.get(position).getNumero() );
        holder.Poblacion.setText( mDataset.get(position).getPoblacion() );
        holder.Direccion.setText( mDataset.get(position).getDireccion() );
        // DecimalFormat "0.##" keeps at most two decimals and drops trailing zeros, so 3 bultos
        // and 12.50 kilos print as "3 bul  12.5 kg  " (with the locale's decimal separator)
        // followed by getRef().toString().
        holder.BultosKilos.setText(
                 "" + mDataset.get(position).getBultos() + " bul  " +
                 new DecimalFormat("0.##").format( mDataset.get(position).getKilos() ) + " kg  " +
                 mDataset.get(position).getRef().toString());

        // For states 2 and 4 the text also depends on the type: type 1 reads as Recogido and type
        // 2 as Entregado, with "Incidencia" on a second line for state 4.
        switch (mDataset.get(position).getIdEstado() )
        {
            case 1:
                holder.Estado.setText("Pendiente");
                break;
            case 2:
                if ( mDataset.get(position).getIdTipo() == 1 ) holder.Estado.setText("Recogido");
                if ( mDataset.get(position).getIdTipo() == 2 ) holder.Estado.setText("Entregado");
                break;
            case 3:
                holder.Estado.setText("Incidencia");
                break;
            case 4:
                if ( mDataset.get(position).getIdTipo() == 1 ) holder.Estado.setText("Recogido\nIncidencia");
                if ( mDataset.get(position).getIdTipo() == 2 ) holder.Estado.setText("Entregado\nIncidencia");
                break;
            default:
        }

        // Type 1 gets the recogida icons and any other type gets the entrega icons; state 1 uses
        // the plain icon and every other state uses the _g variant.
        if ( mDataset.get(position).getIdTipo() == 1 ) {
            if (mDataset.get(position).getIdEstado() == 1) {
                holder.FotoEstado.setImageResource(R.mipmap.ic_recogida);
            } else {
                holder.FotoEstado.setImageResource(R.mipmap.ic_recogida_g);
            }
        } else {
            if (mDataset.get(position).getIdEstado() == 1) {
                holder.FotoEstado.setImageResource(R.mipmap.ic_entrega);
            } else {
                holder.FotoEstado.setImageResource(R.mipmap.ic_entrega_g);
            }
        }

        // PANEL DE TEXTO: TACHAR EL ROTULO
        if ( mDataset.get(position).getIdEstado() == 1 )
        {
            // Both branches set the paint flags and the colour because a recycled holder may still
            // carry them from an earlier row. Masking with the inverted flag clears only
            // strike-through and keeps the other paint flags, while OR adds it.
            holder.Rotulo.setPaintFlags( holder.Rotulo.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG) );
            holder.Rotulo.setTextColor( Color.parseColor("#FF0000"));
        } else
        {
            holder.Rotulo.setPaintFlags( holder.Rotulo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
            holder.Rotulo.setTextColor( Color.GRAY );
        }


        // PANEL DE TEXTO ALERTA CAMBIO
        if ( mDataset.get(position).getIdCambio() > 0)
        {
            // A positive change code shows refresh_ico for 1 and plus_ico for 2, moves the text
            // panel's right margin in by 40 pixels to make room, and tints the row. A code of zero
            // or less resets all three so a recycled row loses them.
            if ( mDataset.get(position).getIdCambio() == 1) holder.ImagenAlerta.setImageResource(R.drawable.refresh_ico);
            if ( mDataset.get(position).getIdCambio() == 2) holder.ImagenAlerta.setImageResource(R.drawable.plus_ico);

            // The cast requires PanelTexto's parent to be a RelativeLayout. setLayoutParams is
            // called again so the view requests a new layout with the changed margin.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.PanelTexto.getLayoutParams();
            params.setMargins(0, 0, 40, 0 );
            holder.PanelTexto.setLayoutParams(params);

            holder.body.setBackgroundColor( Color.parseColor( "#d3d9f0" ) );
            holder.ImagenAlerta.setVisibility( View.VISIBLE );
        } else
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.PanelTexto.getLayoutParams();
            params.setMargins(0, 0, 0, 0 );
            holder.PanelTexto.setLayoutParams(params);

            holder.body.setBackgroundColor( 0 );
            holder.ImagenAlerta.setVisibility( View.GONE );
        }

    }
    ////////////////////////////////////////
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        /**
         * Child views are resolved once in the constructor, so onBindViewHolder only sets their
         * contents.
         */
        public TextView Rotulo;
        public TextView Numero;
        public TextView Poblacion;
        public TextView Direccion;
        public TextView Estado;
        public TextView BultosKilos;
        public ImageView FotoEstado;
        public RelativeLayout body;
        public RelativeLayout PanelTexto;
        public ImageView ImagenAlerta;

        ////////////////////////////////////
        public ViewHolder(View v)
        {
            super( v );
//////////////////////////////////////////////////////////////////////////////////////////
            Rotulo          = itemView.findViewById(R.id.Rotulo);
            Numero          = itemView.findViewById(R.id.Numero);
            Poblacion       = itemView.findViewById(R.id.Poblacion);
            Direccion       = itemView.findViewById(R.id.Direccion);
            Estado          = itemView.findViewById(R.id.Estado);
            BultosKilos     = itemView.findViewById(R.id.BultosKilos);
            FotoEstado      = itemView.findViewById(R.id.FotoEstado);
            body            = itemView.findViewById(R.id.body);
            PanelTexto      = itemView.findViewById(R.id.PanelTexto);
            ImagenAlerta    = itemView.findViewById(R.id.ImagenAlerta);

//////////////////////////////////////////////////////////////////////////////////////////
            v.setOnClickListener(this); //IMPORTANTE PARA QUE SE SENSIBILICE TODA LA VISTA
        } //ViewHolder
 ////////////////////////////////////
        @Override
        public void onClick(View v)
        {
            // The body is highlighted before the listener runs, and the listener is called
            // synchronously on the click thread. After 300 ms the background is reset to
            // transparent on whatever row this holder shows by then.
            if (mItemClickListener != null)
            {
                RelativeLayout Body = itemView.findViewById(R.id.body);
                Body.setBackgroundColor( Color.parseColor("#0266C8") );

                // The position passed is the holder's adapter position, which callers can map back
                // to a record with itemAt.
                mItemClickListener.onItemClick(v, getPosition());

                // A Handler built with no arguments uses the current thread's looper; click
                // callbacks run on the main thread, so the reset also runs there.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout Body = ViewHolder.this.itemView.findViewById(R.id.body);
                        Body.setBackgroundColor( 0 );
                    }
                }, 300);
            }

        }


        ////////////////////////////////////
    }
    //
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
