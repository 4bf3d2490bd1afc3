/*
 * Loads and pages the dynamic posts for the mobile number passed in the intent, and lets the user
 * like, comment, reply, forward, copy and delete posts and their comments. initView binds the
 * views, initData checks the mobile extra, sets up the adapter over mainArrayList and loads page
 * 1, and initEven wires scrolling, refresh and every adapter callback. getData owns the paging
 * state in page. A comment or reply action stores dynamicId and replyId and opens the input bar,
 * and commit later sends them with the typed text. The input bar and lineView are shown by
 * showInput and hidden again on any scroll or after a successful comment.
 */
package top.norbetia.ptdx.activity.dynamic;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.shinichi.library.ImagePreview;

import cn.jpush.im.android.api.JMessageClient;

import com.noober.menu.FloatMenu;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.norbetia.miuidialog.MiuiInputDialog;
import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.DynamicListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseBusClient;
import top.norbetia.ptdx.base.BaseConstant;
import top.norbetia.ptdx.base.CountDown;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.base.LineDecoration;
import top.norbetia.ptdx.bean.DynamicBean;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.event.NavigationEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.DynamicModel;
import top.norbetia.ptdx.util.JsonUtil;
import top.norbetia.ptdx.view.PullRefreshView;
import top.norbetia.ptdx.voice.XFVoiceDialog;

public class ListActivity extends BaseActivity {

    private AppCompatEditText contentEditText;
    private AppCompatImageView sendImageView;
    private AppCompatImageView toolbarImageView;
    private AppCompatImageView voiceImageView;
    private DynamicListAdapter mainAdapter;
    private LinearLayoutCompat inputLinearLayout;
    private PullRefreshView mainPullRefreshView;
    private Toolbar mainToolbar;
    private View lineView;
    private ArrayList<DynamicBean> mainArrayList;
    /**
     * Post that the next commit targets, set by onClickCommit or onClickCommitItem; empty until
     * one of them runs.
     */
    private String dynamicId;
    private String mobile;
    /**
     * Comment being replied to; empty means commit posts a top-level comment on dynamicId.
     */
    private String replyId;
    /**
     * Next page number to request; when it is 1, a successful load replaces the list instead of
     * appending.
     */
    private int page;

    @Override
    public void initView() {
        setContentView(R.layout.activity_dynamic_list);
        mainToolbar = findViewById(R.id.mainToolbar);
        toolbarImageView = findViewById(R.id.toolbarImageView);
        mainPullRefreshView = findViewById(R.id.mainPullRefreshView);
        lineView = findViewById(R.id.lineView);
        inputLinearLayout = findViewById(R.id.inputLinearLayout);
        voiceImageView = findViewById(R.id.voiceImageView);
        contentEditText = findViewById(R.id.contentEditText);
        sendImageView = findViewById(R.id.sendImageView);
    }

    @Override
    public void initData() {
        // The mobile selects whose posts getMine returns; a missing or empty extra shows an error
        // and finishes, and the return stops the rest of setup from running.
        mobile = getIntent().getStringExtra("mobile");
        if (TextUtils.isEmpty(mobile)) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }
        // Comparing against the logged-in member's mobile picks the toolbar title for one's own
        // posts versus a friend's.
        if (mobile.equals(BaseApp.get().getMemberBean().getMemberMobile())) {
            setToolbar(mainToolbar, "我发的动态");
        } else {
            setToolbar(mainToolbar, "好友动态");
        }
        observeKeyborad((findViewById(R.id.mainRelativeLayout)));
        // Start from the first page with no comment target chosen.
        page = 1;
        replyId = "";
        dynamicId = "";
        mainArrayList = new ArrayList<>();
        toolbarImageView.setImageResource(R.drawable.ic_action_message);
        // Item callbacks look up rows in mainArrayList by adapter position, so the list and the
        // adapter rows must stay in the same order.
        mainAdapter = new DynamicListAdapter(getActivity(), mainArrayList);
        mainPullRefreshView.setItemDecoration(new LineDecoration(1));
        mainPullRefreshView.setAdapter(mainAdapter);
        getData();
    }

    @Override
    public void initEven() {
        toolbarImageView.setOnClickListener(view -> ActivityManager.get().start(getActivity(), NotifyActivity.class));
        mainPullRefreshView.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int state) {
                // Any scroll state change closes the comment box: it hides the keyboard, posts
                // NavigationEvent(false), and hides the line and the input bar, undoing what
                // showInput did.
                super.onScrollStateChanged(view, state);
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
        // A tap reloads from page 1 only while the view is in its failure state; otherwise it does
        // nothing.
        mainPullRefreshView.setOnClickListener(view -> {
            if (mainPullRefreshView.isFailure()) {
                page = 1;
                getData();
            }
        });
        mainPullRefreshView.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting page makes getData clear the list before adding the new first page.
                page = 1;
                getData();
            }

            @Override
            public void onLoadMore() {
                // Load more keeps page as is, since getData already advanced it after the last
                // full page.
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
                // The long-press menu on a post has one item, so index 0 is the only choice, and
                // it copies the post text.
                FloatMenu menu = new FloatMenu(Objects.requireNonNull(getActivity()));
                String[] ss = new String[]{"复制文本"};
                menu.items(BaseApp.get().dip2Px(96), ss);
                menu.setOnItemClickListener((view, which) -> {
                    if (which == 0) {
                        BaseApp.get().setClipboard(bean.getDynamicContent());
                        ToastHelp.get().show("已复制到剪贴板");
                    }
                });
                menu.show(BaseApp.get().getPoint());
            }

            @Override
            public void onClickLike(int position, DynamicBean bean) {
                // isLike picks unlike or like. After a successful unlike, the loop removes the
                // first like whose mobile matches the current member, then clears the flag and
                // redraws just that row; for example likes [A, me, B] become [A, B].
                if (bean.isLike()) {
                    DynamicModel.get().noLike(bean.getDynamicId(), new HttpListener() {
                        @Override
                        public void onSuccess(String json) {
                            for (int i = 0; i < mainArrayList.get(position).getLikeData().size(); i++) {
                                DynamicBean.LikeDataBean likeBean = mainArrayList.get(position).getLikeData().get(i);
                                if (likeBean.getMemberMobile().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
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
                        public void onSuccess(String json) {
                            // After a successful like, a local like entry with the member's mobile
                            // and nickname is appended, so the row shows the like without
                            // reloading the list.
                            DynamicBean.LikeDataBean bean = new DynamicBean.LikeDataBean();
                            bean.setMemberMobile(BaseApp.get().getMemberBean().getMemberMobile());
                            bean.setMemberMobile(BaseApp.get().getMemberBean().getMemberMobile());
                            bean.setMemberNickname(BaseApp.get().getMemberBean().getMemberNickname());
                            mainArrayList.get(position).getLikeData().add(bean);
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
                // Scrolls the post to the top, then clears replyId so the next commit is a
                // top-level comment on this post, and opens the input bar.
                move((LinearLayoutManager) Objects.requireNonNull(mainPullRefreshView.getRecyclerView().getLayoutManager()), mainPullRefreshView.getRecyclerView(), position);
                contentEditText.setHint("请输入评论内容");
                dynamicId = bean.getDynamicId();
                contentEditText.setText("");
                replyId = "";
                showInput();
            }

            @Override
            public void onClickDelete(int position, DynamicBean bean) {
                // On confirm, the delete request is sent with no listener and the row is removed
                // from the list and the adapter at once, without waiting for the server.
                DialogHelp.get().confrimYourChoice(getActivity(), "删除这条动态？", (dialog, which) -> {
                    DynamicModel.get().delete(bean.getDynamicId(), null);
                    mainArrayList.remove(position);
                    mainAdapter.notifyItemRemoved(position);
                    mainPullRefreshView.setComplete();
                }, null);
            }

            @Override
            public void onClickForward(int position, DynamicBean bean) {
                new MiuiInputDialog.Builder(getActivity())
                        .setTitle("转发，说点啥").setContent("")
                        .setPositiveButton("确认", s -> {
                            // An empty forward text falls back to a default message.
                            if (TextUtils.isEmpty(s)) {
                                s = "转发了这条动态";
                            }
                            // When the post is itself a forward, the inner post's id is forwarded
                            // instead; for example content "forward|42|x" becomes "42|x" after the
                            // replace, and the substring before the next bar gives "42".
                            if (bean.getForwardBean() != null) {
                                // Forwarded content has the form "forward|<dynamicId>|..."
                                String dynamicId = bean.getDynamicContent().replace("forward|", "");
                                dynamicId = dynamicId.substring(0, dynamicId.indexOf("|"));
                                forward(dynamicId, s);
                            } else {
                                forward(bean.getDynamicId(), s);
                            }
                        })
                        .setNegativeButton("取消", s -> {
                        })
                        .show();
            }

            @Override
            public void onClickImage(int position, int index, List<String> list) {
                // Opens the image preview on the tapped image's index within the post's image
                // list.
                ImagePreview.getInstance().setContext(getActivity()).setIndex(index).setImageList(list).start();
            }

            @Override
            public void onClickCommitItem(int position, int index, DynamicBean.CommitDataBean bean) {
                // Replying to a comment: the hint shows the member's remark for the commenter's
                // mobile, or their nickname when there is no remark. Both dynamicId and replyId
                // come from the comment, so commit sends a reply to it.
                move((LinearLayoutManager) Objects.requireNonNull(mainPullRefreshView.getRecyclerView().getLayoutManager()), mainPullRefreshView.getRecyclerView(), position);
                String remark = BaseApp.get().getMobileRemark(bean.getMemberMobile());
                if (TextUtils.isEmpty(remark)) {
                    remark = bean.getMemberNickname();
                }
                contentEditText.setHint("回复" + remark);
                dynamicId = bean.getDynamicId();
                replyId = bean.getCommitId();
                contentEditText.setText("");
                showInput();
            }

            @Override
            public void onLongClickCommitItem(int position, int index, DynamicBean.CommitDataBean bean) {
                FloatMenu menu = new FloatMenu(Objects.requireNonNull(getActivity()));
                // The delete item is added only for the member's own comments, so which 1 can
                // arrive only for those.
                if (bean.getMemberMobile().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
                    String[] ss = new String[]{"复制文本", "删除评论"};
                    menu.items(BaseApp.get().dip2Px(96), ss);
                } else {
                    String[] ss = new String[]{"复制文本"};
                    menu.items(BaseApp.get().dip2Px(96), ss);
                }
                menu.setOnItemClickListener((view, which) -> {
                    switch (which) {
                        case 0:
                            BaseApp.get().setClipboard(bean.getCommitContent());
                            ToastHelp.get().show("已复制到剪贴板");
                            break;
                        case 1:
                            // Sends deleteCommit with no listener and removes the comment at index
                            // from the post's comment list locally, then redraws the row.
                            DynamicModel.get().deleteCommit(bean.getCommitId(), null);
                            mainArrayList.get(position).getCommitData().remove(index);
                            mainAdapter.notifyItemChanged(position);
                            break;
                        default:
                            break;
                    }
                });
                menu.show(BaseApp.get().getPoint());
            }
        });
        voiceImageView.setOnClickListener(view -> {
            // The keyboard is hidden before the voice dialog opens; recognised text replaces the
            // input and the cursor moves to its end.
            BaseApp.get().hideKeyboard(getActivity());
            XFVoiceDialog.get().show(getActivity(), content -> {
                contentEditText.setText(content);
                contentEditText.setSelection(content.length());
            });
        });
        sendImageView.setOnClickListener(view -> commit());
    }

    private void commit() {
        BaseApp.get().hideKeyboard(getActivity());
        // Empty text shows a prompt and sends nothing. Otherwise the dynamicId and replyId set by
        // the last comment action go with the text.
        String content = Objects.requireNonNull(contentEditText.getText()).toString();
        if (TextUtils.isEmpty(content)) {
            ToastHelp.get().show("请输入内容");
            return;
        }
        DynamicModel.get().commit(dynamicId, replyId, content, new HttpListener() {
            @Override
            public void onSuccess(String json) {
                // On success the input is cleared and the bar hidden as on scroll; the list is not
                // reloaded here, so the new comment is not added to mainArrayList.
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
        // Puts the refresh view into loading before the request.
        mainPullRefreshView.setLoading();
        DynamicModel.get().getMine(mobile, page + "", new HttpListener() {
            @Override
            public void onSuccess(String json) {
                // Page 1 clears the old rows first, so refresh and retry replace the list while
                // later pages append.
                if (page == 1) {
                    mainArrayList.clear();
                }
                // JsonUtil must return a list here, because requireNonNull throws on null.
                ArrayList<DynamicBean> list = new ArrayList<>(Objects.requireNonNull(JsonUtil.json2ArrayList(json, DynamicBean.class)));
                mainArrayList.addAll(list);
                // A page of exactly PAGE_LIMIT items means more may exist, so load more is enabled
                // and page advances; a shorter page disables load more. If the limit were 10, 10
                // items would move page from 1 to 2, and 7 items would leave it at 2 with load
                // more off.
                if (list.size() == BaseConstant.PAGE_LIMIT) {
                    mainPullRefreshView.setCanLoadMore(true);
                    page++;
                } else {
                    mainPullRefreshView.setCanLoadMore(false);
                }
                mainPullRefreshView.setComplete();
            }

            @Override
            public void onFailure(String error) {
                ToastHelp.get().show(error);
                // A failed first page puts the view in failure state, which a tap retries. A later
                // page ends its load, so load more can ask again.
                if (page == 1) {
                    mainPullRefreshView.setFailure();
                } else {
                    mainPullRefreshView.setComplete();
                }
            }
        });
    }

    private void showInput() {
        // Shows the line and the input bar, focuses the text field, and posts
        // NavigationEvent(true), the opposite of what the scroll listener posts.
        if (lineView.getVisibility() == View.GONE) {
            lineView.setVisibility(View.VISIBLE);
        }
        if (inputLinearLayout.getVisibility() == View.GONE) {
            inputLinearLayout.setVisibility(View.VISIBLE);
        }
        BaseApp.get().setFocus(contentEditText);
        BaseBusClient.get().post(new NavigationEvent(true));
        // Show the keyboard after a short delay so the input bar is laid out first
        new CountDown(50, 50) {
            @Override
            public void onFinish() {
                super.onFinish();
                BaseApp.get().showKeyboard(contentEditText);
            }
        }.start();
    }

    private void forward(String dynamicId, String content) {
        // Sends the current latitude and longitude from BaseApp's location as strings, with the
        // fixed arguments "all" and "add"; the result only shows a toast and the list is left
        // unchanged.
        DynamicModel.get().forward(dynamicId, content, BaseApp.get().getBdLocation().getLatitude() + "", BaseApp.get().getBdLocation().getLongitude() + "", "all", "add", new HttpListener() {
            @Override
            public void onSuccess(String json) {
                ToastHelp.get().show("转发成功");
            }

            @Override
            public void onFailure(String error) {
                ToastHelp.get().show(error);
            }
        });
    }

    // Scrolls the list so that the item at the given position is shown at the top
    private void move(LinearLayoutManager linearLayoutManager, RecyclerView recyclerView, int position) {
        int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
        int lastPosition = linearLayoutManager.findLastVisibleItemPosition();
        // A target at or above the first visible row, or below the last, uses scrollToPosition. A
        // visible target is scrolled by its child's top offset; getChildAt counts from the first
        // visible row, so with first visible 3 and target 5 it reads child 2.
        if (position <= firstPosition) {
            recyclerView.scrollToPosition(position);
        } else if (position <= lastPosition) {
            recyclerView.scrollBy(0, recyclerView.getChildAt(position - firstPosition).getTop());
        } else {
            recyclerView.scrollToPosition(position);
        }
    }

    @Subscribe
    public void onMessageEvent(MessageEvent eventBean) {
        if (eventBean.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", eventBean.getBean().getLogContent(), (dialog, which) -> logout(), (dialog, which) -> logout());
        } else if (eventBean.getType().equals("4")) {
            if (eventBean.getBean() != null) {
                // Log content has the form "<groupId>|<member>"
                String logContent = eventBean.getBean().getLogContent();
                // The part before the first bar is parsed as the group id and the rest is the
                // single member added, with no callback; "123|abc" gives group 123 and list
                // ["abc"].
                long groupId = Long.parseLong(logContent.substring(0, logContent.indexOf("|")));
                logContent = logContent.substring(logContent.indexOf("|") + 1);
                List<String> list = new ArrayList<>();
                list.add(logContent);
                JMessageClient.addGroupMembers(groupId, list, null);
            }
        }
    }

}
