/*
 * Shows the member's saved favorites as a paged pull-to-refresh list and offers a floating action
 * menu for each item. initView binds the views. initData builds the adapter over mainArrayList and
 * loads page 1. initEven wires refresh, load more, failure retry and item clicks. getData is the
 * single loader, and deleteFavorite and every refresh path go back through it from page 1. Item
 * clicks choose a link, text or image menu from the item's type name and content, and a bus
 * subscriber reacts to message events of type "1" and "4".
 */
package top.norbetia.ptdx.activity.mine;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.enums.ContentType;

import com.noober.menu.FloatMenu;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.activity.chat.FriendSMActivity;
import top.norbetia.ptdx.adapter.MemberFavoriteListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseConstant;
import top.norbetia.ptdx.base.FileListener;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.bean.MemberFavoriteBean;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.HttpHelp;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.MemberFavoriteModel;
import top.norbetia.ptdx.util.JsonUtil;
import top.norbetia.ptdx.view.PullRefreshView;

import cc.shinichi.library.ImagePreview;

/**
 * 我的收藏
 */
public class FavoriteActivity extends BaseActivity {

    private PullRefreshView mainPullRefreshView;
    /**
     * The adapter is built over this same list, so getData fills and clears it in place instead of
     * assigning a new one.
     */
    private ArrayList<MemberFavoriteBean> mainArrayList;
    private Toolbar mainToolbar;
    private MemberFavoriteListAdapter mainAdapter;
    /**
     * Next page to request, starting at 1. Refresh, retry and delete reset it to 1, and only a
     * full page response advances it.
     */
    private int page;

    @Override
    public void initView() {
        setContentView(R.layout.activity_pull_refresh);
        mainToolbar = findViewById(R.id.mainToolbar);
        mainPullRefreshView = findViewById(R.id.mainPullRefreshView);
    }

    @Override
    public void initData() {
        setToolbar(mainToolbar, "我的收藏");
        observeKeyborad(findViewById(R.id.mainLinearLayout));
        // page and the list are set up before the adapter and getData, because getData reads page
        // and writes into the list the adapter holds.
        page = 1;
        mainArrayList = new ArrayList<>();
        mainAdapter = new MemberFavoriteListAdapter(mainArrayList);
        mainPullRefreshView.setAdapter(mainAdapter);
        getData();
    }

    @Override
    public void initEven() {
        // A tap reloads only while the view is in its failure state, and it restarts from page 1.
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
                // page was already advanced by the last full response, so this asks for the
                // following page.
                getData();
            }
        });
        mainAdapter.setOnItemClickListener((position, bean) -> {
            // A type name other than the two handled ones leaves typePosition at -1, which matches
            // no case, so the click does nothing.
            int typePosition = -1;
            switch (bean.getTypeName()) {
                case "图片":
                    typePosition = 1;
                    break;
                case "文本":
                    typePosition = 0;
                    break;
            }
            switch (typePosition) {
                case 0:
                    // Text favorites carrying the link| marker get the link menu instead of the
                    // plain text menu.
                    if (bean.getFavoriteContent().contains("link|")) {
                        showMenuUrl(bean);
                        return;
                    }
                    showMenuText(bean);
                    break;
                case 1:
                    showMenuImage(bean);
                    break;
            }
        });
    }

    private void getData() {
        mainPullRefreshView.setLoading();
        MemberFavoriteModel.get().getList("" + page, new HttpListener() {
            @Override
            public void onSuccess(String data) {
                // The old items are cleared only after page 1 succeeds, so a failed refresh leaves
                // the current list on screen.
                if (page == 1) {
                    mainArrayList.clear();
                }
                ArrayList<MemberFavoriteBean> list = new ArrayList<>(Objects.requireNonNull(JsonUtil.json2ArrayList(data, MemberFavoriteBean.class)));
                mainArrayList.addAll(list);
                // Exactly PAGE_LIMIT items means more may follow, so load more stays on and page
                // advances. A shorter page, including an empty one, ends paging. With a limit of
                // 10, replies of 10, 10 and 4 items load pages 1, 2 and 3 and then stop.
                if (list.size() == BaseConstant.PAGE_LIMIT) {
                    mainPullRefreshView.setCanLoadMore(true);
                    page++;
                } else {
                    mainPullRefreshView.setCanLoadMore(false);
                }
                mainPullRefreshView.setComplete();
            }

            @Override
            public void onFailure(String data) {
                ToastHelp.get().show(data);
                // A first-page failure switches the view to its failure state, which the click
                // listener retries. A later page ends its load, so load more can ask again.
                if (page == 1) {
                    mainPullRefreshView.setFailure();
                } else {
                    mainPullRefreshView.setComplete();
                }
            }
        });
    }

    private void deleteFavorite(String id) {
        MemberFavoriteModel.get().delete(id, new HttpListener() {
            @Override
            public void onSuccess(String data) {
                ToastHelp.get().showSuccess();
                // After a delete the list is reloaded from page 1 so the removed item disappears.
                page = 1;
                getData();
            }

            @Override
            public void onFailure(String data) {
                ToastHelp.get().show(data);
            }
        });
    }

    private void showMenuUrl(MemberFavoriteBean bean) {
        FloatMenu floatMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
        floatMenu.items(BaseApp.get().dip2Px(112), "打开链接,复制链接,发送给朋友,删除收藏".split(","));
        floatMenu.setOnItemClickListener((view, position) -> {
            String text = bean.getFavoriteContent().replace("link|", "");
            switch (position) {
                case 0:
                    ActivityManager.get().startUrl(getActivity(), text.substring(text.indexOf("|") + 1));
                    break;
                case 1:
                    ToastHelp.get().show("已复制到剪切板");
                    BaseApp.get().setClipboard(text.substring(text.indexOf("|") + 1));
                    break;
                case 2:
                    Intent intent = new Intent(getActivity(), FriendSMActivity.class);
                    intent.putExtra("type", ContentType.text);
                    // Forwarding sends the raw stored content, marker included, as a text message.
                    intent.putExtra("content", bean.getFavoriteContent());
                    ActivityManager.get().start(getActivity(), intent);
                    break;
                case 3:
                    deleteFavorite(bean.getFavoriteId());
                    break;
            }
        });
        floatMenu.show(BaseApp.get().getPoint());
    }

    private void showMenuText(MemberFavoriteBean bean) {
        FloatMenu floatMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
        floatMenu.items(BaseApp.get().dip2Px(112), "复制文字,发送给朋友,删除收藏".split(","));
        floatMenu.setOnItemClickListener((view, position) -> {
            switch (position) {
                case 0:
                    ToastHelp.get().show("已复制到剪切板");
                    // Plain text is copied exactly as stored.
                    BaseApp.get().setClipboard(bean.getFavoriteContent());
                    break;
                case 1:
                    Intent intent = new Intent(getActivity(), FriendSMActivity.class);
                    intent.putExtra("type", ContentType.text);
                    intent.putExtra("content", bean.getFavoriteContent());
                    ActivityManager.get().start(getActivity(), intent);
                    break;
                case 2:
                    deleteFavorite(bean.getFavoriteId());
                    break;
            }
        });
        floatMenu.show(BaseApp.get().getPoint());
    }

    private void showMenuImage(MemberFavoriteBean bean) {
        FloatMenu floatMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
        floatMenu.items(BaseApp.get().dip2Px(112), "查看图片,保存图片,发送给朋友,删除收藏".split(","));
        floatMenu.setOnItemClickListener((view, position) -> {
            switch (position) {
                case 0:
                    // Each image action first downloads the favorite's content to a file. A
                    // progress dialog stays up until the success or failure callback cancels it.
                    DialogHelp.get().progress(getActivity());
                    HttpHelp.get().getFile(bean.getFavoriteContent(), new FileListener() {
                        @Override
                        public void onSuccess(File file) {
                            ArrayList<String> arrayList = new ArrayList<>();
                            arrayList.add(file.getPath());
                            ImagePreview.getInstance().setContext(getActivity()).setIndex(0).setImageList(arrayList).start();
                            DialogHelp.get().cancel();
                        }

                        @Override
                        public void onFailure(String data) {
                            ToastHelp.get().show(data);
                            DialogHelp.get().cancel();
                        }
                    });
                    break;
                case 1:
                    DialogHelp.get().progress(getActivity());
                    HttpHelp.get().getFile(bean.getFavoriteContent(), new FileListener() {
                        @Override
                        public void onSuccess(File file) {
                            // The downloaded image is written under the Ptdx path, keeping the
                            // downloaded file's name.
                            FileHelp.get().createImage(FileHelp.get().getPtdxPath(), file.getName(), ImageHelp.get().getLocal(file.getPath()));
                            ToastHelp.get().show("图片已保存到目录：Ptdx");
                            DialogHelp.get().cancel();
                        }

                        @Override
                        public void onFailure(String data) {
                            ToastHelp.get().show(data);
                            DialogHelp.get().cancel();
                        }
                    });
                    break;
                case 2:
                    DialogHelp.get().progress(getActivity());
                    HttpHelp.get().getFile(bean.getFavoriteContent(), new FileListener() {
                        @Override
                        public void onSuccess(File file) {
                            Intent intent = new Intent(getActivity(), FriendSMActivity.class);
                            intent.putExtra("type", ContentType.image);
                            // Unlike text forwarding, the image is sent as the local path of the
                            // downloaded file.
                            intent.putExtra("content", file.getPath());
                            ActivityManager.get().start(getActivity(), intent);
                            DialogHelp.get().cancel();
                        }

                        @Override
                        public void onFailure(String data) {
                            ToastHelp.get().show(data);
                            DialogHelp.get().cancel();
                        }
                    });
                    break;
                case 3:
                    deleteFavorite(bean.getFavoriteId());
                    break;
            }
        });
        floatMenu.show(BaseApp.get().getPoint());
    }

    @Subscribe
    public void onMessageEvent(MessageEvent messageEvent) {
        // For type "1" the dialog's two buttons both call logout, so either choice logs the user
        // out.
        if (messageEvent.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", messageEvent.getBean().getLogContent(), (dialog, which) -> logout(), (dialog, which) -> logout());
        } else if (messageEvent.getType().equals("4")) {
            // For type "4" the log content has the form groupId|name. For example, 1001|u1 gives
            // group id 1001 and adds member u1 through JMessageClient, with no callback.
            if (messageEvent.getBean() != null) {
                String data = messageEvent.getBean().getLogContent();
                long id = Long.parseLong(data.substring(0, data.indexOf("|")));
                String name = data.substring(data.indexOf("|") + 1);
                List<String> list = new ArrayList<>();
                list.add(name);
                JMessageClient.addGroupMembers(id, list, null);
            }
        }
    }

}
