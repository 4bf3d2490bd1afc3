/*
 * Binds each DynamicBean of a feed list into one item_list_dynamic row. A row shows the author's
 * avatar and name, post text that may carry a link card or come from a forward, a nine-image grid
 * or a video thumbnail, an embedded forwarded post, the address and time, the like and action
 * buttons, and nested lists of likers and comments. onCreateViewHolder inflates the row.
 * onBindViewHolder hides every optional section first and then shows only those the bean fills, so
 * a reused row carries nothing over from its last item. Most taps go out through one optional
 * OnItemClickListener, while avatar, link, video and forwarded-post taps open pages through
 * ActivityManager directly.
 */
package top.norbetia.ptdx.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import cc.shinichi.library.ImagePreview;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.UserInfo;

import com.library.flowlayout.FlowLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.RecyclerViewHolder;
import top.norbetia.ptdx.bean.DynamicBean;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.view.NineImageView;

@SuppressWarnings({"FieldCanBeLocal"})
public class DynamicListAdapter extends RecyclerView.Adapter<DynamicListAdapter.ViewHolder> {

    // Held by reference, not copied, so changes the caller makes to this list show up here once
    // the caller notifies the adapter; getItemCount reads its size.
    private final ArrayList<DynamicBean> arrayList;
    // Stays null until setOnItemClickListener is called; every handler below checks it, so taps
    // made before then do nothing.
    private OnItemClickListener onItemClickListener;
    // Used as the context for opening detail pages, links, the video player and the image preview.
    private final Activity activity;

    public DynamicListAdapter(Activity activity, ArrayList<DynamicBean> arrayList) {
        this.activity = activity;
        this.arrayList = arrayList;
        this.onItemClickListener = null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final DynamicBean bean = arrayList.get(position);
        // Rows are recycled, so each optional section is hidden here and shown again below only
        // when this bean has it; without this, one item's images, link card or lists would appear
        // on another.
        holder.nineImageView.setVisibility(View.GONE);
        holder.videoRelativeLayout.setVisibility(View.GONE);
        holder.urlRelativeLayout.setVisibility(View.GONE);
        holder.otherRelativeLayout.setVisibility(View.GONE);
        holder.likeRecyclerView.setVisibility(View.GONE);
        holder.lineView.setVisibility(View.GONE);
        holder.commitRecyclerView.setVisibility(View.GONE);
        // The avatar arrives asynchronously from JMessage, keyed by the member's mobile number. The
        // reused view is cleared and tagged with that number, and the avatar is drawn only while
        // this holder still shows the same member.
        final String mobile = bean.getMemberData().getMemberMobile();
        holder.avatarImageView.setImageDrawable(null);
        holder.avatarImageView.setTag(mobile);
        JMessageClient.getUserInfo(mobile, new GetUserInfoCallback() {
            @Override
            public void gotResult(int i, String s, UserInfo userInfo) {
                // The lookup yields no user when it fails
                if (userInfo == null) {
                    return;
                }
                userInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
                    @Override
                    public void gotResult(int i, String s, Bitmap bitmap) {
                        if (mobile.equals(holder.avatarImageView.getTag())) {
                            ImageHelp.get().displayCircle(bitmap, holder.avatarImageView);
                        }
                    }
                });
            }
        });
        // The signed-in member's own posts show their nickname. Anyone else is shown by the remark
        // stored for their mobile number, or by their nickname when no remark is set.
        if (bean.getMemberData().getMemberMobile().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
            holder.nicknameTextView.setText(bean.getMemberData().getMemberNickname());
        } else {
            String remark = BaseApp.get().getMobileRemark(bean.getMemberData().getMemberMobile());
            if (TextUtils.isEmpty(remark)) {
                remark = bean.getMemberData().getMemberNickname();
            }
            holder.nicknameTextView.setText(remark);
        }
        if (TextUtils.isEmpty(bean.getDynamicContent())) {
            holder.contentTextView.setVisibility(View.GONE);
        } else {
            //动态内容
            holder.contentTextView.setVisibility(View.VISIBLE);
            String content = bean.getDynamicContent();
            if (content.contains("link|")) {
                content = content.replace("link|", "");
                holder.contentTextView.setText(content.substring(content.lastIndexOf("|") + 1));
                content = content.substring(0, content.lastIndexOf("|"));
                holder.urlTextView.setText(content.substring(0, content.indexOf("|")));
                holder.linkTextView.setText(content.substring(content.indexOf("|") + 1));
                // The card opens whatever linkTextView holds at tap time, which is the link set
                // just above.
                holder.urlRelativeLayout.setOnClickListener(v -> ActivityManager.get().startUrl(activity, holder.linkTextView.getText().toString()));
                holder.urlRelativeLayout.setVisibility(View.VISIBLE);
            } else if (content.contains("forward|")) {
                content = content.replace("forward|", "");
                holder.contentTextView.setText(content.substring(content.lastIndexOf("|") + 1));
            } else {
                holder.contentTextView.setText(bean.getDynamicContent());
            }
            //内容是否为空
            if (TextUtils.isEmpty(holder.contentTextView.getText().toString()) || holder.contentTextView.getText().toString().equals("转发了这条动态")) {
                holder.contentTextView.setVisibility(View.GONE);
            }
        }
        //图片|视频
        if (bean.getVideoData() == null) {
            holder.nineImageView.setVisibility(View.VISIBLE);
            List<String> imageList = new ArrayList<>();
            for (int i = 0; i < bean.getImageData().size(); i++) {
                imageList.add(bean.getImageData().get(i).getImageUrl());
            }
            holder.nineImageView.setIsShowAll(false);
            holder.nineImageView.setSpacing(BaseApp.get().dip2Px(4));
            holder.nineImageView.setUrlList(imageList);
        } else {
            holder.videoRelativeLayout.setVisibility(View.VISIBLE);
            ImageHelp.get().displayRadius(bean.getVideoData().getImageUrl(), holder.videoImageView);
            // The length is read as whole seconds and padded to two digits, so 7 gives "00:07" and
            // 42 gives "00:42".
            int length = Integer.parseInt(bean.getVideoData().getVideoLength());
            String value = length < 10 ? "00:0" + length : "00:" + length;
            holder.videoTextView.setText(value);
        }
        if (bean.getForwardBean() == null) {
            holder.forwardRelativeLayout.setVisibility(View.GONE);
        } else {
            // The embedded forwarded post hides its own sections first, for the same reuse reason,
            // and then fills name, text, link card and media from getForwardBean().
            holder.forwardRelativeLayout.setVisibility(View.VISIBLE);
            holder.fNineImageView.setVisibility(View.GONE);
            holder.fVideoRelativeLayout.setVisibility(View.GONE);
            holder.fUrlRelativeLayout.setVisibility(View.GONE);
            // fContentTextView starts with the forwarded author's display name, chosen by the same
            // own-nickname-or-remark rule as the main author. The post text is appended after it
            // below.
            if (bean.getForwardBean().getMemberData().getMemberMobile().equals(BaseApp.get().getMemberBean().getMemberMobile()))
                holder.fContentTextView.setText(bean.getForwardBean().getMemberData().getMemberNickname());
            else {
                String remark = BaseApp.get().getMobileRemark(bean.getForwardBean().getMemberData().getMemberMobile());
                if (TextUtils.isEmpty(remark))
                    remark = bean.getForwardBean().getMemberData().getMemberNickname();
                holder.fContentTextView.setText(remark);
            }
            // The forwarded text drops any link or forward fields and keeps only what follows the
            // last pipe, the same body the main row would show.
            String content = bean.getForwardBean().getDynamicContent();
            if (content.contains("link|")) {
                content = content.replace("link|", "");
                content = content.substring(content.lastIndexOf("|") + 1);
            } else if (content.contains("forward|")) {
                content = content.replace("forward|", "");
                content = content.substring(content.lastIndexOf("|") + 1);
            }
            if (!TextUtils.isEmpty(content))
                holder.fContentTextView.append(Html.fromHtml("<font color='#212121'>：" + content + "</font>"));
            // Tapping the forwarded text opens the forwarded author's detail page.
            holder.fContentTextView.setOnClickListener(view -> ActivityManager.get().startFriendDetailed(activity, bean.getForwardBean().getMemberMobile(), "4"));
            // The link card is parsed again from the untouched content, because content above was
            // already cut down to the body.
            String contentLink = bean.getForwardBean().getDynamicContent();
            if (contentLink.contains("link|")) {
                contentLink = contentLink.replace("link|", "");
                contentLink = contentLink.substring(0, contentLink.lastIndexOf("|"));
                holder.fUrlTextView.setText(contentLink.substring(0, contentLink.indexOf("|")));
                holder.fLinkTextView.setText(contentLink.substring(contentLink.indexOf("|") + 1));
                holder.fUrlRelativeLayout.setOnClickListener(v -> ActivityManager.get().startUrl(activity, holder.fLinkTextView.getText().toString()));
                holder.fUrlRelativeLayout.setVisibility(View.VISIBLE);
            }
            if (bean.getForwardBean().getVideoData() == null) {
                holder.fNineImageView.setVisibility(View.VISIBLE);
                List<String> imageList = new ArrayList<>();
                for (int i = 0; i < bean.getForwardBean().getImageData().size(); i++) {
                    imageList.add(bean.getForwardBean().getImageData().get(i).getImageUrl());
                }
                holder.fNineImageView.setIsShowAll(false);
                holder.fNineImageView.setSpacing(BaseApp.get().dip2Px(4));
                holder.fNineImageView.setUrlList(imageList);
                // Forwarded images open the preview directly at the tapped index, while taps on
                // the main grid are reported through onClickImage instead.
                holder.fNineImageView.setOnClickImageListener((imagePosition, urlList) -> ImagePreview.getInstance()
                        .setContext(activity)
                        .setIndex(imagePosition)
                        .setImageList(urlList)
                        .start());
            } else {
                holder.fVideoRelativeLayout.setVisibility(View.VISIBLE);
                ImageHelp.get().displayRadius(bean.getForwardBean().getVideoData().getImageUrl(), holder.fVideoImageView);
                // Same two-digit seconds format as the main video, e.g. 5 gives "00:05".
                int length = Integer.parseInt(bean.getForwardBean().getVideoData().getVideoLength());
                String value = length < 10 ? "00:0" + length : "00:" + length;
                holder.fVideoTextView.setText(value);
                holder.fVideoRelativeLayout.setOnClickListener(v -> ActivityManager.get().startPlayer(activity, bean.getForwardBean().getVideoData().getVideoUrl()));
            }
        }
        //地址显示
        if (TextUtils.isEmpty(bean.getDynamicAddress())) {
            holder.addressTextView.setVisibility(View.GONE);
        } else {
            holder.addressTextView.setVisibility(View.VISIBLE);
            holder.addressTextView.setText(bean.getDynamicAddress());
        }
        //显示时间
        holder.timeTextView.setText(bean.getAddTimeHandler());
        //显示删除转发
        if (bean.getMemberMobile().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
            holder.deleteTextView.setVisibility(View.VISIBLE);
            holder.forwardTextView.setVisibility(View.VISIBLE);
        } else {
            holder.deleteTextView.setVisibility(View.GONE);
            holder.forwardTextView.setVisibility(View.VISIBLE);
        }
        //显示点赞
        if (bean.isLike()) {
            holder.likeTextView.setText("取消");
            holder.likeTextView.setCompoundDrawablesWithIntrinsicBounds(BaseApp.get().getDrawable(R.drawable.ic_dynamic_like), null, null, null);
        } else {
            holder.likeTextView.setText("赞");
            holder.likeTextView.setCompoundDrawablesWithIntrinsicBounds(BaseApp.get().getDrawable(R.drawable.ic_dynamic_no_like), null, null, null);
        }
        //点赞评论
        if (bean.getLikeData().size() == 0 && bean.getCommitData().size() == 0) {
            holder.otherRelativeLayout.setVisibility(View.GONE);
        } else {
            holder.otherRelativeLayout.setVisibility(View.VISIBLE);
            if (bean.getLikeData().size() != 0 && bean.getCommitData().size() != 0) {
                holder.lineView.setVisibility(View.VISIBLE);
            }
            if (bean.getLikeData().size() != 0) {
                // A fresh adapter and FlowLayoutManager are built on every bind, replacing
                // whatever the previous item left on this row.
                DynamicLikeListAdapter adapter = new DynamicLikeListAdapter(bean.getLikeData());
                FlowLayoutManager layoutManager = new FlowLayoutManager();
                holder.likeRecyclerView.setVisibility(View.VISIBLE);
                holder.likeRecyclerView.setFocusableInTouchMode(false);
                holder.likeRecyclerView.setFocusable(false);
                holder.likeRecyclerView.requestFocus();
                holder.likeRecyclerView.setAdapter(adapter);
                holder.likeRecyclerView.setItemAnimator(null);
                holder.likeRecyclerView.setLayoutManager(layoutManager);
                // The like list's height is set by hand at 24dp per row of three: rows = size/3 +
                // 1, minus one when size divides by 3. For 4 likers that is 4/3+1 = 2 rows, or
                // 48dp; for 3 likers it is 3/3+1-1 = 1 row, or 24dp.
                int size = (bean.getLikeData().size() / 3) + 1;
                if (bean.getLikeData().size() % 3 == 0) {
                    size = size - 1;
                }
                size = BaseApp.get().dip2Px(size * 24);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.likeRecyclerView.getLayoutParams();
                layoutParams.height = size;
                holder.likeRecyclerView.setLayoutParams(layoutParams);
            }
            if (bean.getCommitData().size() != 0) {
                holder.commitRecyclerView.setVisibility(View.VISIBLE);
                // Comment taps are passed up with both this row's position and the comment's index
                // in its own list.
                DynamicCommitListAdapter adapter = new DynamicCommitListAdapter(bean.getCommitData());
                BaseApp.get().setRecyclerView(BaseApp.get(), holder.commitRecyclerView, adapter);
                adapter.setOnItemClickListener(new DynamicCommitListAdapter.OnItemClickListener() {
                    @Override
                    public void onClick(int itemPosition, DynamicBean.CommitDataBean commitBean) {
                        if (onItemClickListener != null) {
                            onItemClickListener.onClickCommitItem(position, itemPosition, commitBean);
                        }
                    }

                    @Override
                    public void onLongClick(int itemPosition, DynamicBean.CommitDataBean commitBean) {
                        if (onItemClickListener != null) {
                            onItemClickListener.onLongClickCommitItem(position, itemPosition, commitBean);
                        }
                    }
                });
            }
        }
        // These listeners are set again on every bind and capture this bind's position and bean;
        // the callbacks receive that captured position.
        holder.avatarImageView.setOnClickListener(v -> ActivityManager.get().startFriendDetailed(activity, bean.getMemberMobile(), "4"));
        holder.contentTextView.setOnLongClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClickLong(position, bean);
            }
            return true;
        });
        holder.nineImageView.setOnClickImageListener((imagePosition, urlList) -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClickImage(position, imagePosition, urlList);
            }
        });
        // Set on every row, including image posts, where the video layout is hidden and so cannot
        // be tapped.
        holder.videoRelativeLayout.setOnClickListener(v -> ActivityManager.get().startPlayer(activity, bean.getVideoData().getVideoUrl()));
        holder.likeTextView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClickLike(position, bean);
            }
        });
        holder.commitTextView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClickCommit(position, bean);
            }
        });
        holder.deleteTextView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClickDelete(position, bean);
            }
        });
        holder.forwardTextView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClickForward(position, bean);
            }
        });
        holder.mainRelativeLayout.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(position, bean);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false so that RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_dynamic, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public void setOnItemClickListener(OnItemClickListener item) {
        onItemClickListener = item;
    }

    // Tap callbacks for a row. Each gets the position captured at bind time, and the two comment
    // callbacks also get the comment's index within that row's comment list.
    public interface OnItemClickListener {
        void onClick(int position, DynamicBean bean);

        void onClickImage(int position, int imagePosition, List<String> imageList);

        void onClickLong(int position, DynamicBean bean);

        void onClickCommit(int position, DynamicBean bean);

        void onClickForward(int position, DynamicBean bean);

        void onClickLike(int position, DynamicBean bean);

        void onClickDelete(int position, DynamicBean bean);

        void onClickCommitItem(int position, int positionItem, DynamicBean.CommitDataBean commitDataBean);

        void onLongClickCommitItem(int position, int positionItem, DynamicBean.CommitDataBean commitDataBean);
    }

    // Holds the row's views, each annotated with the xUtils ViewInject id it maps to in
    // item_list_dynamic; the f-prefixed views belong to the embedded forwarded post.
    public class ViewHolder extends RecyclerViewHolder {

        @ViewInject(R.id.mainRelativeLayout)
        private RelativeLayout mainRelativeLayout;
        @ViewInject(R.id.avatarImageView)
        private AppCompatImageView avatarImageView;
        @ViewInject(R.id.nicknameTextView)
        private AppCompatTextView nicknameTextView;
        @ViewInject(R.id.contentTextView)
        private AppCompatTextView contentTextView;
        @ViewInject(R.id.nineImageView)
        private NineImageView nineImageView;
        @ViewInject(R.id.videoRelativeLayout)
        private RelativeLayout videoRelativeLayout;
        @ViewInject(R.id.videoTextView)
        private AppCompatTextView videoTextView;
        @ViewInject(R.id.videoImageView)
        private AppCompatImageView videoImageView;
        @ViewInject(R.id.addressTextView)
        private AppCompatTextView addressTextView;
        @ViewInject(R.id.timeTextView)
        private AppCompatTextView timeTextView;
        @ViewInject(R.id.commitTextView)
        private AppCompatTextView commitTextView;
        @ViewInject(R.id.forwardTextView)
        private AppCompatTextView forwardTextView;
        @ViewInject(R.id.likeTextView)
        private AppCompatTextView likeTextView;
        @ViewInject(R.id.deleteTextView)
        private AppCompatTextView deleteTextView;
        @ViewInject(R.id.likeRecyclerView)
        private RecyclerView likeRecyclerView;
        @ViewInject(R.id.lineView)
        private View lineView;
        @ViewInject(R.id.commitRecyclerView)
        private RecyclerView commitRecyclerView;
        @ViewInject(R.id.otherRelativeLayout)
        private RelativeLayout otherRelativeLayout;
        @ViewInject(R.id.urlRelativeLayout)
        private RelativeLayout urlRelativeLayout;
        @ViewInject(R.id.urlTextView)
        private AppCompatTextView urlTextView;
        @ViewInject(R.id.linkTextView)
        private AppCompatTextView linkTextView;
        @ViewInject(R.id.forwardRelativeLayout)
        private RelativeLayout forwardRelativeLayout;
        @ViewInject(R.id.fContentTextView)
        private AppCompatTextView fContentTextView;
        @ViewInject(R.id.fNineImageView)
        private NineImageView fNineImageView;
        @ViewInject(R.id.fVideoRelativeLayout)
        private RelativeLayout fVideoRelativeLayout;
        @ViewInject(R.id.fVideoTextView)
        private AppCompatTextView fVideoTextView;
        @ViewInject(R.id.fVideoImageView)
        private AppCompatImageView fVideoImageView;
        @ViewInject(R.id.fUrlRelativeLayout)
        private RelativeLayout fUrlRelativeLayout;
        @ViewInject(R.id.fLinkTextView)
        private AppCompatTextView fLinkTextView;
        @ViewInject(R.id.fUrlTextView)
        private AppCompatTextView fUrlTextView;

        private ViewHolder(View view) {
            super(view);
        }

    }

}
