/*
 * Shows a paged feed of dynamic posts in a pull-to-refresh list and lets the user like, comment
 * on, reply to, forward, copy and delete them. initData builds the list and adapter, and initEven
 * wires the scroll, item, voice and send handlers. getData loads pages through the shared page
 * counter, which a refresh, a retry, a resume with the app's refresh flag set, or a successful
 * comment or forward resets to 1 before reloading. The item callbacks store the comment target in
 * dynamicId and replyId and then call showInput, and commit later sends to that target. A
 * new-message banner is updated from the server on resume and from the bus through onDynamicEvent.
 */
package top.norbetia.ptdx.activity.main;

import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.shinichi.library.ImagePreview;

import com.noober.menu.FloatMenu;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import top.norbetia.miuidialog.MiuiInputDialog;
import top.norbetia.ptdx.R;
import top.norbetia.ptdx.activity.dynamic.NotifyActivity;
import top.norbetia.ptdx.adapter.DynamicListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseBusClient;
import top.norbetia.ptdx.base.BaseConstant;
import top.norbetia.ptdx.base.BaseFragment;
import top.norbetia.ptdx.base.CountDown;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.base.LineDecoration;
import top.norbetia.ptdx.bean.DynamicBean;
import top.norbetia.ptdx.event.DynamicEvent;
import top.norbetia.ptdx.event.NavigationEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.DynamicModel;
import top.norbetia.ptdx.util.JsonUtil;
import top.norbetia.ptdx.view.PullRefreshView;
import top.norbetia.ptdx.voice.XFVoiceDialog;

@ContentView(R.layout.fragment_main_dynamic)
public class DynamicFragment extends BaseFragment {

    @ViewInject(R.id.sendImageView)
    private AppCompatImageView sendImageView;

    @ViewInject(R.id.voiceImageView)
    private AppCompatImageView voiceImageView;

    @ViewInject(R.id.inputLinearLayout)
    private LinearLayoutCompat inputLinearLayout;

    @ViewInject(R.id.contentEditText)
    private AppCompatEditText contentEditText;

    @ViewInject(R.id.notifyRelativeLayout)
    private RelativeLayout notifyRelativeLayout;

    @ViewInject(R.id.mainPullRefreshView)
    private PullRefreshView mainPullRefreshView;

    @ViewInject(R.id.notifyTextView)
    private AppCompatTextView notifyTextView;

    @ViewInject(R.id.lineView)
    private View lineView;

    private DynamicListAdapter mainAdapter;
    /**
     * Backing list shared with the adapter, so every position passed to an item callback indexes
     * into it directly.
     */
    private ArrayList<DynamicBean> mainArrayList;

    /**
     * Next page to request; starts at 1 and advances only after a full page arrives.
     */
    private int page;
    /**
     * Empty for a top-level comment, or the commit id being replied to; set together with
     * dynamicId before the input bar opens.
     */
    private String replyId;
    private String dynamicId;

    @Override
    public void initData() {
        // Resets paging and the comment target before the adapter is attached to the pull view.
        page = 1;
        replyId = "";
        dynamicId = "";

        mainArrayList = new ArrayList<>();
        mainAdapter = new DynamicListAdapter(getActivity(), mainArrayList);
        mainPullRefreshView.setItemDecoration(new LineDecoration(1));
        mainPullRefreshView.setAdapter(mainAdapter);
    }

    @Override
    public void initEven() {

        notifyRelativeLayout.setOnClickListener(v -> ActivityManager.get().start(getActivity(), NotifyActivity.class));

        // Any change in scroll state puts the fragment back into browsing mode: the keyboard, the
        // divider and the input bar are hidden, and a NavigationEvent(false) is posted.
        mainPullRefreshView.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                BaseApp.get().hideKeyboard(getActivity());
                BaseBusClient.get().post(new NavigationEvent(false));
                if (lineView.getVisibility() == View.VISIBLE) {
                    lineView.setVisibility(View.GONE);
                }
                if (inputLinearLayout.getVisibility() == View.VISIBLE) {
                    inputLinearLayout.setVisibility(View.GONE);
                }
            }
        });

        // A tap reloads only while the view is in its failure state, and it restarts from the
        // first page.
        mainPullRefreshView.setOnClickListener(v -> {
            if (mainPullRefreshView.isFailure()) {
                page = 1;
                getData();
            }
        });

        mainPullRefreshView.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                getData();
            }

            @Override
            public void onLoadMore() {
                // No reset here, because page was already advanced after the last full page, so
                // this asks for the following one.
                getData();
            }
        });

        mainAdapter.setOnItemClickListener(new DynamicListAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position, DynamicBean bean) {
                ActivityManager.get().startDynamicDetailed(getActivity(), bean.getDynamicId());
            }

            @Override
            public void onClickLong(int position, DynamicBean bean) {
                FloatMenu floatMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
                String[] array = {"复制文本"};
                floatMenu.items(BaseApp.get().dip2Px(96), array);
                floatMenu.setOnItemClickListener((view, index) -> {
                    if (index == 0) {
                        BaseApp.get().setClipboard(bean.getDynamicContent());
                        ToastHelp.get().show("已复制到剪贴板");
                    }
                });
                floatMenu.show(BaseApp.get().getPoint());
            }

            @Override
            public void onClickLike(int position, DynamicBean bean) {
                // Sends an unlike or a like depending on the current state, and changes the local
                // row only after the server reports success.
                if (bean.isLike()) {
                    DynamicModel.get().noLike(bean.getDynamicId(), new HttpListener() {
                        @Override
                        public void onSuccess(String data) {
                            // Removes only the first like entry whose mobile matches the signed-in
                            // member, then stops, so one unlike drops one entry.
                            for (int i = 0; i < mainArrayList.get(position).getLikeData().size(); i++) {
                                if (mainArrayList.get(position).getLikeData().get(i).getMemberMobile().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
                                    mainArrayList.get(position).getLikeData().remove(i);
                                    break;
                                }
                            }
                            mainArrayList.get(position).setLike(false);
                            mainAdapter.notifyItemChanged(position);
                        }

                        @Override
                        public void onFailure(String error) {
                            ToastHelp.get().show(error);
                        }
                    });
                } else {
                    DynamicModel.get().like(bean.getDynamicId(), new HttpListener() {
                        @Override
                        public void onSuccess(String data) {
                            // Builds a local like entry from the signed-in member so the row can
                            // update without reloading the page.
                            DynamicBean.LikeDataBean like = new DynamicBean.LikeDataBean();
                            like.setMemberMobile(BaseApp.get().getMemberBean().getMemberMobile());
                            like.setMemberMobile(BaseApp.get().getMemberBean().getMemberMobile());
                            like.setMemberNickname(BaseApp.get().getMemberBean().getMemberNickname());
                            mainArrayList.get(position).getLikeData().add(like);
                            mainArrayList.get(position).setLike(true);
                            mainAdapter.notifyItemChanged(position);
                        }

                        @Override
                        public void onFailure(String error) {
                            ToastHelp.get().show(error);
                        }
                    });
                }
            }

            @Override
            public void onClickCommit(int position, DynamicBean bean) {
                // Brings the post to the top of the list before the input bar opens over the lower
                // part of the screen.
                move(Objects.requireNonNull((LinearLayoutManager) mainPullRefreshView.getRecyclerView().getLayoutManager()), mainPullRefreshView.getRecyclerView(), position);
                contentEditText.setHint("请输入评论内容");
                dynamicId = bean.getDynamicId();
                contentEditText.setText("");
                // Clearing replyId makes the comment go to the post itself rather than to an
                // earlier comment.
                replyId = "";
                showInput();
            }

            @Override
            public void onClickDelete(int position, DynamicBean bean) {
                DialogHelp.get().confrimYourChoice(getActivity(), "删除这条动态？", (dialog, which) -> {
                    // The delete request is sent with no listener, and the row is removed locally
                    // right away without waiting for the server's answer.
                    DynamicModel.get().delete(bean.getDynamicId(), null);
                    mainArrayList.remove(position);
                    mainAdapter.notifyItemRemoved(position);
                    mainPullRefreshView.setComplete();
                }, null);
            }

            @Override
            public void onClickForward(int position, DynamicBean bean) {
                new MiuiInputDialog.Builder(getActivity()).setTitle("转发啊，说点啥").setPositiveButton("确认", text -> {
                    String commit = text;
                    // A forward with no typed text is sent with the default caption instead.
                    if (TextUtils.isEmpty(commit)) {
                        commit = "转发了这条动态";
                    }
                    // For a post that is itself a forward, the source id is read from its content,
                    // so the original post is forwarded. Example: "forward|123|hi" becomes
                    // "123|hi", and the text before the first "|" gives "123".
                    if (bean.getForwardBean() != null) {
                        String content = bean.getDynamicContent().replace("forward|", "");
                        String sourceId = content.substring(0, content.indexOf("|"));
                        forward(sourceId, commit);
                    } else {
                        forward(bean.getDynamicId(), commit);
                    }
                }).setNegativeButton("取消", text -> {

                }).show();
            }

            @Override
            public void onClickImage(int position, int index, List<String> list) {
                ImagePreview.getInstance().setContext(Objects.requireNonNull(getActivity())).setIndex(index).setImageList(list).start();
            }

            @Override
            public void onClickCommitItem(int position, int commitIndex, DynamicBean.CommitDataBean bean) {
                move(Objects.requireNonNull((LinearLayoutManager) mainPullRefreshView.getRecyclerView().getLayoutManager()), mainPullRefreshView.getRecyclerView(), position);
                // The hint names the commenter by the remark stored for their mobile when one
                // exists, otherwise by their nickname.
                String remark = BaseApp.get().getMobileRemark(bean.getMemberMobile());
                String member = TextUtils.isEmpty(remark) ? bean.getMemberNickname() : remark;
                contentEditText.setHint("回复" + member);
                // A reply sets both ids, so commit sends the text to this post as an answer to
                // this comment.
                dynamicId = bean.getDynamicId();
                replyId = bean.getCommitId();
                contentEditText.setText("");
                showInput();
            }

            @Override
            public void onLongClickCommitItem(int position, int commitIndex, DynamicBean.CommitDataBean bean) {
                FloatMenu floatMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
                // The delete entry is offered only on the member's own comments, so index 1 in the
                // listener below can only come from that menu.
                if (bean.getMemberMobile().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
                    String[] array = {"复制文本", "删除评论"};
                    floatMenu.items(BaseApp.get().dip2Px(96), array);
                } else {
                    String[] array = {"复制文本"};
                    floatMenu.items(BaseApp.get().dip2Px(96), array);
                }
                floatMenu.setOnItemClickListener((view, index) -> {
                    if (index == 0) {
                        BaseApp.get().setClipboard(bean.getCommitContent());
                        ToastHelp.get().show("已复制到剪贴板");
                    } else if (index == 1) {
                        DynamicModel.get().deleteCommit(bean.getCommitId(), null);
                        // The comment is removed locally right away, like a post delete; the
                        // server call has no listener.
                        mainArrayList.get(position).getCommitData().remove(commitIndex);
                        mainAdapter.notifyItemChanged(position);
                    }
                });
                floatMenu.show(BaseApp.get().getPoint());
            }

        });

        voiceImageView.setOnClickListener(v -> {
            BaseApp.get().hideKeyboard(getActivity());
            // The recognised text replaces whatever was typed, and the cursor is placed at its
            // end.
            XFVoiceDialog.get().show(getActivity(), text -> {
                contentEditText.setText(text);
                contentEditText.setSelection(text.length());
            });
        });

        sendImageView.setOnClickListener(v -> commit());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before reloading so the next resume does not reload again; the
        // notify count is fetched on every resume.
        if (BaseApp.get().isRefreshDynamic()) {
            BaseApp.get().setRefreshDynamic(false);
            page = 1;
            getData();
        }

        getNotifyCount();
    }

    private void commit() {
        BaseApp.get().hideKeyboard(getActivity());
        // The keyboard is hidden first, and empty content stops here with a toast without sending
        // anything.
        String content = Objects.requireNonNull(contentEditText.getText()).toString();
        if (TextUtils.isEmpty(content)) {
            ToastHelp.get().show("请输入内容");
            return;
        }
        // Sends to the target left by the last comment or reply callback; dynamicId stays empty if
        // neither ran since initData.
        DynamicModel.get().commit(dynamicId, replyId, content, new HttpListener() {
            @Override
            public void onSuccess(String data) {
                // On success the list reloads from page 1 so the new comment shows, and the input
                // bar closes as it does when scrolling.
                page = 1;
                getData();
                contentEditText.setText("");
                ToastHelp.get().show("评论成功");
                BaseBusClient.get().post(new NavigationEvent(false));
                if (lineView.getVisibility() == View.VISIBLE) {
                    lineView.setVisibility(View.GONE);
                }
                if (inputLinearLayout.getVisibility() == View.VISIBLE) {
                    inputLinearLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String error) {
                ToastHelp.get().show(error);
            }
        });
    }

    private void getData() {
        mainPullRefreshView.setLoading();
        // The page number is sent as text; the first argument is always empty here.
        DynamicModel.get().getList("", page + "", new HttpListener() {
            @Override
            public void onSuccess(String data) {
                // Page 1 replaces the list and later pages append; clearing happens only after the
                // reply arrives, so old rows stay visible while a refresh loads.
                if (page == 1) {
                    mainArrayList.clear();
                }
                ArrayList<DynamicBean> dynamicArrayList = new ArrayList<>(Objects.requireNonNull(JsonUtil.json2ArrayList(data, DynamicBean.class)));
                mainArrayList.addAll(dynamicArrayList);
                // A page holding exactly PAGE_LIMIT items may have more behind it, so load-more is
                // enabled and page advances, for example from 2 to 3. A shorter page turns
                // load-more off and leaves page unchanged.
                if (dynamicArrayList.size() == BaseConstant.PAGE_LIMIT) {
                    mainPullRefreshView.setCanLoadMore(true);
                    page++;
                } else {
                    mainPullRefreshView.setCanLoadMore(false);
                }
                // Posting DynamicEvent(false) lets subscribers redraw the new-message banner from
                // the count saved in shared storage.
                BaseBusClient.get().post(new DynamicEvent(false));
                mainPullRefreshView.setComplete();
            }

            @Override
            public void onFailure(String error) {
                ToastHelp.get().show(error);
                // Only a failed first page switches the view to its failure state, which a tap can
                // retry. A later page ends its load, so load more can ask again.
                if (page == 1) {
                    mainPullRefreshView.setFailure();
                } else {
                    mainPullRefreshView.setComplete();
                }
            }
        });
    }

    private void showInput() {
        // Shows the divider and the input bar, focuses the edit text and posts
        // NavigationEvent(true) before asking for the keyboard.
        if (lineView.getVisibility() == View.GONE) {
            lineView.setVisibility(View.VISIBLE);
        }
        if (inputLinearLayout.getVisibility() == View.GONE) {
            inputLinearLayout.setVisibility(View.VISIBLE);
        }
        BaseApp.get().setFocus(contentEditText);
        BaseBusClient.get().post(new NavigationEvent(true));
        // The keyboard is requested only when this short CountDown finishes, not in the same step
        // that makes the input bar visible.
        new CountDown(50, 50) {
            @Override
            public void onFinish() {
                super.onFinish();
                BaseApp.get().showKeyboard(contentEditText);
            }
        }.start();
    }

    private void getNotifyCount() {
        DynamicModel.get().notifyNewCount(new HttpListener() {
            @Override
            public void onSuccess(String data) {
                // A count of "0" hides the banner. Any other value is shown as "<count>条新消息",
                // saved in shared storage and announced with DynamicEvent(true). A failed request
                // leaves the banner as it was.
                if (data.equals("0")) {
                    notifyRelativeLayout.setVisibility(View.GONE);
                } else {
                    notifyTextView.setText(data);
                    notifyTextView.append("条新消息");
                    notifyRelativeLayout.setVisibility(View.VISIBLE);
                    SharedHelp.get().putString("shared_dynamic_number", data);
                    BaseBusClient.get().post(new DynamicEvent(true));
                }
            }

            @Override
            public void onFailure(String error) {

            }
        });
    }

    private void forward(String dynamicId, String dynamicContent) {
        // Sends the stored location's latitude and longitude as strings along with the fixed
        // values "all" and "add"; success reloads from page 1 so the new forward appears.
        DynamicModel.get().forward(dynamicId, dynamicContent, BaseApp.get().getBdLocation().getLatitude() + "", BaseApp.get().getBdLocation().getLongitude() + "", "all", "add", new HttpListener() {
            @Override
            public void onSuccess(String data) {
                page = 1;
                getData();
                ToastHelp.get().show("转发成功");
            }

            @Override
            public void onFailure(String error) {
                ToastHelp.get().show(error);
            }
        });
    }

    /**
     * Scrolls so the item at index ends up at or near the top of the list.
     */
    private void move(@NonNull LinearLayoutManager layoutManager, RecyclerView recyclerView, int index) {
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        // An item above or at the first visible row is brought into view by scrollToPosition.
        if (index <= first) {
            recyclerView.scrollToPosition(index);
        } else if (index <= last) {
            // For a visible item, getChildAt counts from the first visible child, so the child
            // index is index minus first. Example: first = 3 and index = 5 gives child 2, and
            // scrolling by its top offset moves it to the top.
            int top = recyclerView.getChildAt(index - first).getTop();
            recyclerView.scrollBy(0, top);
        } else {
            // An item below the visible range is brought into view by scrollToPosition without the
            // extra alignment done for visible items.
            recyclerView.scrollToPosition(index);
        }
    }

    @Subscribe
    public void onDynamicEvent(DynamicEvent event) {
        // Redraws the banner from the saved count rather than from the event. A missing count
        // counts as "0", and anything above 9 shows as "9". Example: a saved "15" is displayed as
        // "9条新消息".
        String number = SharedHelp.get().getString("shared_dynamic_number");
        if (TextUtils.isEmpty(number)) {
            number = "0";
        }
        if (Integer.parseInt(number) > 9) {
            number = "9";
        }
        if (number.equals("0")) {
            notifyRelativeLayout.setVisibility(View.GONE);
        } else {
            notifyTextView.setText(number);
            notifyTextView.append("条新消息");
            notifyRelativeLayout.setVisibility(View.VISIBLE);
        }
    }

}
