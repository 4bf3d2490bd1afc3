/*
 * RecyclerView adapter for a post's comments, each rendered as one HTML-styled line. The line
 * holds the commenter's name in color, an optional "回复" followed by the replied-to name, a
 * full-width colon, and then the comment text. Names prefer the remark BaseApp stores for a mobile
 * and fall back to the nickname. Taps and long presses go to an optional listener.
 */
package top.norbetia.ptdx.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.RecyclerViewHolder;
import top.norbetia.ptdx.bean.DynamicBean;

@SuppressWarnings("ALL")
public class DynamicCommitListAdapter extends RecyclerView.Adapter<DynamicCommitListAdapter.ViewHolder> {

    private final ArrayList<DynamicBean.CommitDataBean> arrayList;
    /**
     * Null until setOnItemClickListener is called, and both gestures are ignored while it is null.
     */
    private OnItemClickListener onItemClickListener;

    public DynamicCommitListAdapter(ArrayList<DynamicBean.CommitDataBean> arrayList) {
        this.arrayList = arrayList;
        onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        final DynamicBean.CommitDataBean bean = arrayList.get(position);

        String memberName = BaseApp.get().getMobileRemark(bean.getMemberMobile());
        // An empty or null remark falls back to the nickname. The chosen name is escaped, so
        // markup in a name is shown as text rather than parsed by Html.fromHtml.
        String commit = "<font color='#51648D'>" + htmlText(TextUtils.isEmpty(memberName) ? bean.getMemberNickname() : memberName) + "</font>";
        // A reply id of "0" marks a top-level comment, and any other value requires getReplyData()
        // to be non-null. Example: remark empty, nickname "Ann", reply nickname "Bo", content "hi"
        // gives Ann回复Bo：hi with both names colored.
        if (!bean.getReplyCommitId().equals("0")) {
            String reply = "<font color='#51648D'>" + htmlText(TextUtils.isEmpty(BaseApp.get().getMobileRemark(bean.getReplyData().getMemberMobile())) ? bean.getReplyData().getMemberNickname() : BaseApp.get().getMobileRemark(bean.getReplyData().getMemberMobile())) + "</font>";
            commit += "回复" + reply + "：";
        } else {
            commit += "：";
        }
        // The content is escaped as well, so only the font tags built here act as markup.
        commit += htmlText(bean.getCommitContent());
        holder.mainTextView.setText(Html.fromHtml(commit));

        holder.mainLinearLayout.setOnClickListener((view) -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(position, bean);
            }
        });
        holder.mainLinearLayout.setOnLongClickListener((view) -> {
            if (onItemClickListener != null) {
                onItemClickListener.onLongClick(position, bean);
            }
            // Returning true consumes the long press, so the click listener does not fire as well.
            return true;
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_dynamic_commit, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Null becomes an empty string. For example, "a<b" becomes "a&lt;b".
     */
    private static String htmlText(String text) {
        // TextUtils.htmlEncode escapes the characters that HTML treats as markup, such as <, >, &
        // and quotes.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    public interface OnItemClickListener {
        void onClick(int position, DynamicBean.CommitDataBean bean);

        void onLongClick(int position, DynamicBean.CommitDataBean bean);
    }

    public class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.mainLinearLayout)
        private LinearLayoutCompat mainLinearLayout;
        @ViewInject(R.id.mainTextView)
        private AppCompatTextView mainTextView;

        private ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
