/*
 * Item holder whose constructor has xUtils inject this holder's annotated view fields from the
 * item view.
 */
package top.norbetia.ptdx.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.xutils.x;

public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    public RecyclerViewHolder(View v) {
        super(v);
        x.view().inject(RecyclerViewHolder.this, v);
    }

}
