/*
 * Lists IncidenciaTipo entries in a RecyclerView, one incidencia_adapter_view row each, showing
 * only the description. onCreateViewHolder creates the rows and onBindViewHolder fills them from a
 * dataset held by reference. A tap flashes the row body and reports the position to the listener
 * set with SetOnAdapterItemClick, and itemAt maps that position back to its entry.
 */
package Adapters;

import BaseDatos.IncidenciaTipo;

import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.garvifen.garvifen.R;

import java.util.ArrayList;
import java.util.List;

public class IncidenciaAdapter extends RecyclerView.Adapter< IncidenciaAdapter.ViewHolder > {
    /**
     * SetDataset replaces this list without calling any notify method; the caller must refresh the
     * RecyclerView.
     */
    private List<IncidenciaTipo> mDataset;

    ////////////////////////////////////////////////
    public IncidenciaAdapter( List<IncidenciaTipo> myDataset )
    {
        mDataset = myDataset;
    }
    ////////////////////////////////////////////////
    public IncidenciaAdapter()
    {
        this.mDataset = new ArrayList<IncidenciaTipo>();
    }
    ////////////////////////////////////////
    public void SetDataset( List<IncidenciaTipo> pDataset )
    {
        this.mDataset = pDataset;
    }
    ////////////////////////////////////////
    public IncidenciaTipo itemAt(int position)
    {
        return mDataset.get(position);
    }
    ////////////////////////////////////////
    OnAdapterItemClickListener mItemClickListener;

    /**
     * Keeps one listener; null disables click handling, including the highlight.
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
    public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        // The parent supplies layout params, but attachToRoot is false because the RecyclerView
        // attaches the row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.incidencia_adapter_view, parent, false);
        ViewHolder vh = new ViewHolder(view);

        return vh;
    }
    ////////////////////////////////////////
    @Override
    public void onBindViewHolder( ViewHolder holder, int position )
    {
        // Only the text is set, so nothing else is carried over when a holder is recycled.
        holder.Descripcion.setText( mDataset.get(position).getDescripcion() );
    }
    ////////////////////////////////////////
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView Descripcion;
        ////////////////////////////////////
        public ViewHolder(View v)
        {
            super( v );
//////////////////////////////////////////////////////////////////////////////////////////
            Descripcion      = itemView.findViewById(R.id.Descripcion    );

            v.setOnClickListener(this); //IMPORTANTE PARA QUE SE SENSIBILICE TODA LA VISTA
        } //ViewHolder
 ////////////////////////////////////
        @Override
        public void onClick(View v)
        {
            // The row layout must contain a RelativeLayout with id body, looked up on every click.
            // The listener runs between setting the highlight and scheduling its reset.
            if (mItemClickListener != null)
            {
                RelativeLayout Body = itemView.findViewById(R.id.body);
                Body.setBackgroundColor( Color.parseColor("#0266C8") );

                mItemClickListener.onItemClick(v, getPosition());

                // The handler uses the main thread's looper and clears the highlight 300 ms later
                // on whatever row this holder then shows.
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
        // Counts the list held at the moment of the call, so it reflects a swap made by
        // SetDataset.
        return mDataset.size();
    }
}
