/*
 * RecyclerView adapter that shows Baidu map PoiInfo results as rows with each place's name and
 * address. Each row tap forwards the position captured at bind time and the PoiInfo to an optional
 * OnItemClickListener. The caller's list is kept by reference, so changes to it appear only after
 * the caller notifies the adapter.
 */
package top.norbetia.ptdx.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.RecyclerViewHolder;

@SuppressWarnings("ALL")
public class BDAddressListAdapter extends RecyclerView.Adapter<BDAddressListAdapter.ViewHolder> {

    private final ArrayList<PoiInfo> arrayList;
    /**
     * Null until setOnItemClickListener is called, and taps do nothing while it is null.
     */
    private OnItemClickListener onItemClickListener;

    public BDAddressListAdapter(ArrayList<PoiInfo> arrayList) {
        this.arrayList = arrayList;
        this.onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        // Entries must be non-null, since a null PoiInfo makes getName throw.
        final PoiInfo bean = arrayList.get(position);

        holder.nameTextView.setText(bean.getName());
        holder.addressTextView.setText(bean.getAddress());
        // A fresh listener is set on every bind so the captured position and bean match the row
        // currently shown in this holder.
        holder.mainRelativeLayout.setOnClickListener((view) -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(position, bean);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_bd_address, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.nameTextView)
        private AppCompatTextView nameTextView;
        @ViewInject(R.id.addressTextView)
        private AppCompatTextView addressTextView;
        @ViewInject(R.id.mainRelativeLayout)
        private RelativeLayout mainRelativeLayout;

        private ViewHolder(View itemView) {
            super(itemView);
        }

    }

    public interface OnItemClickListener {
        void onClick(int position, PoiInfo bean);
    }

}
