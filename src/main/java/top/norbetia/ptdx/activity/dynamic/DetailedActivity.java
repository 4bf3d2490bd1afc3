/*
 * Shows a single dynamic post, identified by the "id" extra, together with its likes and comments,
 * and lets the user act on it. Those actions are like or unlike, comment or reply, delete,
 * forward, copy text, preview images, and dictate a comment by voice. getData reloads the whole
 * list; refresh, load-more, a tap after failure and a successful comment all run it. The shared
 * replyId field decides what the next comment targets: it is empty for a top-level comment, and
 * holds a comment id when replying. Like, unlike and delete actions patch mainArrayList locally
 * and notify only the affected row instead of reloading. Otto message events of type "1" and "4"
 * are handled here too.
 */
package top.norbetia.ptdx.activity.dynamic;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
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
import top.norbetia.ptdx.base.BaseConstant;
import top.norbetia.ptdx.base.CountDown;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.base.LineDecoration;
import top.norbetia.ptdx.bean.DynamicBean;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.DynamicModel;
import top.norbetia.ptdx.util.JsonUtil;
import top.norbetia.ptdx.view.PullRefreshView;
import top.norbetia.ptdx.voice.XFVoiceDialog;

public class DetailedActivity extends BaseActivity {

    /**
     * Dynamic id taken from the intent; every list request and comment is sent against it.
     */
    private String id;
    /**
     * Empty means the next comment goes to the post itself; a commit id means it is a reply to
     * that comment.
     */
    private String replyId;
    private ArrayList<DynamicBean> mainArrayList;
    private DynamicListAdapter mainAdapter;
    private Toolbar mainToolbar;
    private PullRefreshView mainPullRefreshView;
    private AppCompatImageView voiceImageView;
    private AppCompatEditText contentEditText;
    private AppCompatImageView sendImageView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_dynamic_detailed);
        mainToolbar = findViewById(R.id.mainToolbar);
        mainPullRefreshView = findViewById(R.id.mainPullRefreshView);
        voiceImageView = findViewById(R.id.voiceImageView);
        contentEditText = findViewById(R.id.contentEditText);
        sendImageView = findViewById(R.id.sendImageView);
    }

    @Override
    public void initData() {

        id = getIntent().getStringExtra("id");

        // Without an id the screen cannot load anything, so it shows an error toast, finishes, and
        // skips the list setup below.
        if (TextUtils.isEmpty(id)) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }

        setToolbar(mainToolbar, "动态详情");

        observeKeyborad(findViewById(R.id.mainRelativeLayout));

        replyId = "";
        mainArrayList = new ArrayList<>();
        mainAdapter = new DynamicListAdapter(getActivity(), mainArrayList);
        mainPullRefreshView.setItemDecoration(new LineDecoration(1));
        mainPullRefreshView.setAdapter(mainAdapter);

        getData();

    }

    @Override
    public void initEven() {

        // Any change in scroll state hides the keyboard, so dragging the list dismisses the
        // comment input.
        mainPullRefreshView.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                BaseApp.get().hideKeyboard(getActivity());
            }
        });

        mainPullRefreshView.setOnClickListener(v -> {
            // A tap on the view reloads only while it shows the failure state.
            if (mainPullRefreshView.isFailure()) {
                getData();
            }
        });

        mainPullRefreshView.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh and load-more both call getData, which always requests page "1" and
                // replaces the list rather than appending to it.
                getData();
            }

            @Override
            public void onLoadMore() {
                getData();
            }
        });

        mainAdapter.setOnItemClickListener(new DynamicListAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position, DynamicBean bean) {
                // Opens another detail screen for the tapped item's own dynamic id.
                ActivityManager.get().startDynamicDetailed(getActivity(), bean.getDynamicId());
            }

            @Override
            public void onClickLong(int position, DynamicBean bean) {
                FloatMenu floatMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
                String[] array = new String[]{"复制文本"};
                floatMenu.items(BaseApp.get().dip2Px(96), array);
                floatMenu.setOnItemClickListener((v, which) -> {
                    if (which == 0) {
                        BaseApp.get().setClipboard(bean.getDynamicContent());
                        ToastHelp.get().show("已复制到剪贴板");
                    }
                });
                floatMenu.show(BaseApp.get().getPoint());
            }

            @Override
            public void onClickLike(int position, DynamicBean bean) {
                if (bean.isLike()) {
                    DynamicModel.get().noLike(bean.getDynamicId(), new HttpListener() {
                        @Override
                        public void onSuccess(String data) {
                            // Finds the current user's like by mobile number and removes only the
                            // first match; the break stops the loop before the shifted indexes are
                            // read.
                            for (int i = 0; i < mainArrayList.get(position).getLikeData().size(); i++) {
                                if (mainArrayList.get(position).getLikeData().get(i).getMemberMobile()
                                        .equals(BaseApp.get().getMemberBean().getMemberMobile())) {
                                    mainArrayList.get(position).getLikeData().remove(i);
                                    break;
                                }
                            }
                            // The flag and the like list are updated together so the row redraws
                            // correctly without a reload.
                            mainArrayList.get(position).setLike(false);
                            mainAdapter.notifyItemChanged(position);
                        }

                        @Override
                        public void onFailure(String data) {
                            ToastHelp.get().show(data);
                        }
                    });
                } else {
                    DynamicModel.get().like(bean.getDynamicId(), new HttpListener() {
                        @Override
                        public void onSuccess(String data) {
                            // Builds a local like entry from the signed-in member's mobile and
                            // nickname and appends it, so the row shows the new like at once.
                            DynamicBean.LikeDataBean likeDataBean = new DynamicBean.LikeDataBean();
                            likeDataBean.setMemberMobile(BaseApp.get().getMemberBean().getMemberMobile());
                            likeDataBean.setMemberMobile(BaseApp.get().getMemberBean().getMemberMobile());
                            likeDataBean.setMemberNickname(BaseApp.get().getMemberBean().getMemberNickname());
                            mainArrayList.get(position).getLikeData().add(likeDataBean);
                            mainArrayList.get(position).setLike(true);
                            mainAdapter.notifyItemChanged(position);
                        }

                        @Override
                        public void onFailure(String data) {
                            ToastHelp.get().show(data);
                        }
                    });
                }
            }

            @Override
            public void onClickCommit(int position, DynamicBean bean) {
                // Scrolls the tapped post into view before the keyboard opens and covers it.
                move(((LinearLayoutManager) Objects.requireNonNull(mainPullRefreshView.getRecyclerView().getLayoutManager())),
                        mainPullRefreshView.getRecyclerView(), position);
                contentEditText.setHint("请输入评论内容");
                contentEditText.setText("");
                // Clearing replyId makes the next send a top-level comment on the post.
                replyId = "";
                showInput();
            }

            @Override
            public void onClickDelete(int position, DynamicBean bean) {
                DialogHelp.get().confrimYourChoice(DetailedActivity.this.getActivity(), "删除这条动态？",
                        (dialog, which) -> {
                            // The delete request is sent with no listener, and the row is removed
                            // locally straight away without waiting for the server's answer.
                            DynamicModel.get().delete(bean.getDynamicId(), null);
                            mainArrayList.remove(position);
                            mainAdapter.notifyItemRemoved(position);
                            mainPullRefreshView.setComplete();
                        }
                        , null);
            }

            @Override
            public void onClickForward(int position, DynamicBean bean) {
                new MiuiInputDialog.Builder(getActivity())
                        .setTitle("转发，说点啥").setContent("")
                        .setPositiveButton("确认", text -> {
                            // An empty forward message is replaced with a default text.
                            if (TextUtils.isEmpty(text)) {
                                text = "转发了这条动态";
                            }
                            // When the post is itself a forward, its content is taken as
                            // "forward|<id>|..." and the original id is forwarded instead. For
                            // example, "forward|42|hi" becomes "42|hi", which gives "42".
                            if (bean.getForwardBean() != null) {
                                String forwardId = bean.getDynamicContent().replace("forward|", "");
                                String dynamicId = forwardId.substring(0, forwardId.indexOf("|"));
                                forward(dynamicId, text);
                            } else {
                                forward(bean.getDynamicId(), text);
                            }
                        }).setNegativeButton("取消", text -> {
                }).show();
            }

            @Override
            public void onClickImage(int position, int index, List<String> array) {
                ImagePreview.getInstance()
                        .setContext(getActivity())//getActivity()返回与当前页面对应的Activity
                        .setIndex(index)//0开始
                        .setImageList(array)//设置数据
                        .start();
            }

            @Override
            public void onClickCommitItem(int position, int index, DynamicBean.CommitDataBean bean) {
                move(((LinearLayoutManager) Objects.requireNonNull(mainPullRefreshView.getRecyclerView().getLayoutManager())),
                        mainPullRefreshView.getRecyclerView(), position);
                // A locally saved remark for the author's mobile number is preferred over their
                // nickname in the reply hint.
                String name = BaseApp.get().getMobileRemark(bean.getMemberMobile());
                if (TextUtils.isEmpty(name)) {
                    name = bean.getMemberNickname();
                }
                contentEditText.setHint("回复" + name);
                // Stores the comment id so that commit sends the next text as a reply to this
                // comment.
                replyId = bean.getCommitId();
                contentEditText.setText("");
                showInput();
            }

            @Override
            public void onLongClickCommitItem(int position, int index, DynamicBean.CommitDataBean bean) {
                FloatMenu floatMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
                // "Delete comment" is offered only on the user's own comments, so menu index 1
                // exists only in that case.
                if (bean.getMemberMobile().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
                    String[] array = new String[]{"复制文本", "删除评论"};
                    floatMenu.items(BaseApp.get().dip2Px(96), array);
                } else {
                    String[] array = new String[]{"复制文本"};
                    floatMenu.items(BaseApp.get().dip2Px(96), array);
                }
                floatMenu.setOnItemClickListener((v, which) -> {
                    switch (which) {
                        case 0:
                            BaseApp.get().setClipboard(bean.getCommitContent());
                            ToastHelp.get().show("已复制到剪贴板");
                            break;
                        case 1:
                            // Sends the delete with no listener and removes the comment by its
                            // index within the post's comment list, then redraws only that row.
                            DynamicModel.get().deleteCommit(bean.getCommitId(), null);
                            mainArrayList.get(position).getCommitData().remove(index);
                            mainAdapter.notifyItemChanged(position);
                    }
                });
                floatMenu.show(BaseApp.get().getPoint());
            }

        });

        voiceImageView.setOnClickListener(v -> {
            BaseApp.get().hideKeyboard(getActivity());
            XFVoiceDialog.get().show(getActivity(), message -> {
                contentEditText.setText(message);
                // Places the cursor after the dictated text so the user can keep typing.
                contentEditText.setSelection(message.length());
            });
        });

        sendImageView.setOnClickListener(v -> commit());
    }

    /**
     * Sends the text with the current id and replyId; on success it clears the input and reloads
     * the whole list so the new comment appears.
     */
    private void commit() {
        BaseApp.get().hideKeyboard(getActivity());
        String text = Objects.requireNonNull(contentEditText.getText()).toString();
        if (TextUtils.isEmpty(text)) {
            ToastHelp.get().show("请输入内容");
            return;
        }
        DynamicModel.get().commit(id, replyId, text, new HttpListener() {
            @Override
            public void onSuccess(String data) {
                contentEditText.setText("");
                ToastHelp.get().show("评论成功");
                getData();
            }

            @Override
            public void onFailure(String data) {
                ToastHelp.get().show(data);
            }
        });
    }

    private void getData() {
        mainPullRefreshView.setLoading();
        DynamicModel.get().getList(id, "1", new HttpListener() {
            @Override
            public void onSuccess(String data) {
                mainArrayList.clear();
                // A null parse result throws here rather than silently showing an empty list.
                ArrayList<DynamicBean> arrayList = new ArrayList<>(Objects.requireNonNull(JsonUtil.json2ArrayList(data, DynamicBean.class)));
                mainArrayList.addAll(arrayList);
                // A full page (exactly PAGE_LIMIT items) is taken to mean more may exist, so
                // load-more is enabled; any shorter page disables it.
                if (arrayList.size() == BaseConstant.PAGE_LIMIT) {
                    mainPullRefreshView.setCanLoadMore(true);
                } else {
                    mainPullRefreshView.setCanLoadMore(false);
                }
                mainPullRefreshView.setComplete();
            }

            @Override
            public void onFailure(String data) {
                ToastHelp.get().show(data);
                mainPullRefreshView.setFailure();
            }
        });
    }

    /**
     * Requests focus first, then shows the keyboard after a short CountDown delay, once the focus
     * change has been applied.
     */
    private void showInput() {
        BaseApp.get().setFocus(contentEditText);
        new CountDown(50, 50) {
            @Override
            public void onFinish() {
                super.onFinish();
                BaseApp.get().showKeyboard(contentEditText);
            }
        }.start();
    }

    private void forward(String id, String content) {
        // Coordinates are sent as strings built by concatenation, and "all" and "add" are passed
        // as fixed arguments.
        DynamicModel.get().forward(id, content, BaseApp.get().getBdLocation().getLatitude() + "", BaseApp.get().getBdLocation().getLongitude() + "", "all", "add", new HttpListener() {
            @Override
            public void onSuccess(String data) {
                ToastHelp.get().show("转发成功");
            }

            @Override
            public void onFailure(String data) {
                ToastHelp.get().show(data);
            }
        });
    }

    /**
     * Brings the item at position to the top of the list. Positions at or above the first visible
     * one, or beyond the last visible one, jump there with scrollToPosition. A visible position
     * scrolls by its child's top offset. For example, with first=3 and last=7, position 5 uses
     * child index 2.
     */
    private void move(LinearLayoutManager linearLayoutManager, RecyclerView recyclerView, int position) {
        int firstItem = linearLayoutManager.findFirstVisibleItemPosition();
        int lastItem = linearLayoutManager.findLastVisibleItemPosition();
        if (position <= firstItem) {
            recyclerView.scrollToPosition(position);
        } else if (position <= lastItem) {
            recyclerView.scrollBy(0, recyclerView.getChildAt(position - firstItem).getTop());
        } else {
            recyclerView.scrollToPosition(position);
        }
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // Type "1" shows a dialog in which either button logs the user out.
        if (event.getType().equals("1")) {
            DialogHelp.get().query(getActivity(),
                    "系统提示",
                    event.getBean().getLogContent(),
                    (dialog, which) -> logout(),
                    (dialog, which) -> logout());
        } else if (event.getType().equals("4")) {
            if (event.getBean() != null) {
                String logContent = event.getBean().getLogContent();
                // logContent is expected as "groupId|username"; for example, "1001|abc" adds "abc"
                // to group 1001. The call passes a null callback, so its outcome is not observed.
                long groupId = Long.parseLong(logContent.substring(0, logContent.indexOf("|")));
                String groupUsername = logContent.substring(logContent.indexOf("|") + 1);
                List<String> list = new ArrayList<>();
                list.add(groupUsername);
                JMessageClient.addGroupMembers(groupId, list, null);
            }
        }
    }

}
