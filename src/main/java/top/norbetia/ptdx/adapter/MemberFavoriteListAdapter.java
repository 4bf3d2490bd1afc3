/*
 * Binds a list of favorite records to RecyclerView rows. Each row shows a type label, a time and
 * one of three bodies: plain text, a two-part link, or an image loaded from the stored content.
 * onCreateViewHolder inflates the row layout. onBindViewHolder hides all three bodies first and
 * then shows only the one the record calls for, so a reused row never keeps an earlier body. Row
 * taps go to a listener set through setOnItemClickListener; until one is set, taps do nothing.
 */
package top.norbetia.ptdx.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.RecyclerViewHolder;
import top.norbetia.ptdx.bean.MemberFavoriteBean;
import top.norbetia.ptdx.help.ImageHelp;

public class MemberFavoriteListAdapter extends RecyclerView.Adapter<MemberFavoriteListAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, and getItemCount reads its size live, so the caller must
     * notify the adapter after changing the list.
     */
    private final ArrayList<MemberFavoriteBean> arrayList;
    private OnItemClickListener onItemClickListener;

    public MemberFavoriteListAdapter(ArrayList<MemberFavoriteBean> arrayList) {
        this.arrayList = arrayList;
        onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final MemberFavoriteBean bean = arrayList.get(position);
        // All three bodies start hidden because holders are reused; each branch below makes
        // exactly one of them visible again.
        holder.mainTextView.setVisibility(View.GONE);
        holder.mainImageView.setVisibility(View.GONE);
        holder.urlRelativeLayout.setVisibility(View.GONE);
        holder.typeTextView.setText(bean.getTypeName());
        holder.timeTextView.setText(bean.getAddTimeHandler());
        // Only records whose type name is exactly "文本" are shown as text. Every other type is
        // treated as an image whose content is passed to ImageHelp for display.
        if (bean.getTypeName().equals("文本")) {
            // Content containing the marker "link|" is shown as a link. Every occurrence of the
            // marker is removed and the rest is split at its first "|". For example, "link|A|B"
            // becomes "A|B", so urlTextView gets "A" and linkTextView gets "B". The type label is
            // then overwritten with "链接".
            if (bean.getFavoriteContent().contains("link|")) {
                String content = bean.getFavoriteContent().replace("link|", "");
                holder.urlRelativeLayout.setVisibility(View.VISIBLE);
                holder.urlTextView.setText(content.substring(0, content.indexOf("|")));
                holder.linkTextView.setText(content.substring(content.indexOf("|") + 1));
                holder.typeTextView.setText("链接");
            } else {
                holder.mainTextView.setVisibility(View.VISIBLE);
                holder.mainTextView.setText(bean.getFavoriteContent());
            }
        } else {
            holder.mainImageView.setVisibility(View.VISIBLE);
            ImageHelp.get().display(bean.getFavoriteContent(), holder.mainImageView);
        }
        // The lambda captures the position and bean of this bind, so a tap reports the values from
        // when the row was last bound.
        holder.mainRelativeLayout.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(position, bean);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_member_favorite, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Receives row taps together with the bound position and record.
     */
    public interface OnItemClickListener {

        void onClick(int position, MemberFavoriteBean memberFavoriteBean);

    }

    /**
     * Each field is tied by its ViewInject annotation to a view id in item_list_member_favorite.
     */
    class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.linkTextView)
        private AppCompatTextView linkTextView;
        @ViewInject(R.id.mainImageView)
        private AppCompatImageView mainImageView;
        @ViewInject(R.id.mainRelativeLayout)
        private RelativeLayout mainRelativeLayout;
        @ViewInject(R.id.mainTextView)
        private AppCompatTextView mainTextView;
        @ViewInject(R.id.timeTextView)
        private AppCompatTextView timeTextView;
        @ViewInject(R.id.typeTextView)
        private AppCompatTextView typeTextView;
        @ViewInject(R.id.urlRelativeLayout)
        private RelativeLayout urlRelativeLayout;
        @ViewInject(R.id.urlTextView)
        private AppCompatTextView urlTextView;

        private ViewHolder(View view) {
            super(view);
        }

    }

}
