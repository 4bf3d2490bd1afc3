/*
 * Lets the user manage their own friend groups. getGroup loads the list from GroupModel into
 * mainArrayList, and FriendGroupListAdapter shows it. The user can add, rename, delete or drag
 * groups into a new order. Add, rename and delete each send one request and, on success, reload
 * the whole list through getGroup, so the screen shows the server's copy after every change. A
 * drag reorders mainArrayList in place and sends the complete order through update. initEven uses
 * mainAdapter, which initData creates, so initData has to run first.
 */
package top.norbetia.ptdx.activity.friend;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.im.android.api.JMessageClient;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import top.norbetia.miuidialog.MiuiInputDialog;
import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.FriendGroupListAdapter;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.base.LineDecoration;
import top.norbetia.ptdx.bean.GroupBean;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.GroupModel;
import top.norbetia.ptdx.util.JsonUtil;

public class GroupActivity extends BaseActivity {

    private ItemTouchHelper itemTouchHelper;
    private FriendGroupListAdapter mainAdapter;
    /**
     * Filled in place by getGroup and reordered in place by drags. This same instance is handed to
     * mainAdapter in initData, and each change is followed by a notify call instead of a new list.
     */
    private ArrayList<GroupBean> mainArrayList;
    private RecyclerView mainRecyclerView;
    private Toolbar mainToolbar;
    private AppCompatImageView toolbarImageView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_friend_group);
        mainToolbar = findViewById(R.id.mainToolbar);
        toolbarImageView = findViewById(R.id.toolbarImageView);
        mainRecyclerView = findViewById(R.id.mainRecyclerView);
    }

    @Override
    public void initData() {
        setToolbar(mainToolbar, "管理分组");
        observeKeyborad(findViewById(R.id.mainLinearLayout));

        toolbarImageView.setImageResource(R.drawable.ic_action_add);

        itemTouchHelper = null;

        // The list starts empty. Rows appear only once the request made by getGroup succeeds.
        mainArrayList = new ArrayList<>();
        mainAdapter = new FriendGroupListAdapter(mainArrayList);
        BaseApp.get().setRecyclerView(getActivity(), mainRecyclerView, mainAdapter);
        mainRecyclerView.addItemDecoration(new LineDecoration(1));
        BaseApp.get().setRefreshAll();

        getGroup();
    }

    @Override
    public void initEven() {
        toolbarImageView.setOnClickListener(v -> new MiuiInputDialog.Builder(getActivity())
                .setTitle("新建分组")
                .setPositiveButton("确认", s -> {
                    // TextUtils.isEmpty rejects only null or zero-length text, so a name made of
                    // spaces is still sent.
                    if (TextUtils.isEmpty(s)) {
                        ToastHelp.get().show("请输入分组名称");
                        return;
                    }
                    add(s);
                })
                .setNegativeButton("取消", s -> {
                })
                .show());

        // The swipe flags are 0, so no swipe gesture is offered and onSwiped has nothing to do.
        // Only up and down drags move rows.
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                return makeMovementFlags(dragFlags, 0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Adjacent swaps walk the item from its old slot to its new one. Dragging from 1
                // to 3 swaps (1,2) and then (2,3): the item ends at 3, and the rows between move
                // up one place, matching what notifyItemMoved(1, 3) animates.
                int from = viewHolder.getAdapterPosition();
                int to = target.getAdapterPosition();
                if (from < to) {
                    for (int i = from; i < to; i++) {
                        Collections.swap(mainArrayList, i, i + 1);
                    }
                } else {
                    for (int i = from; i > to; i--) {
                        Collections.swap(mainArrayList, i, i - 1);
                    }
                }
                // The data is reordered before the adapter is notified, so its positions match the
                // list when the order is sent.
                mainAdapter.notifyItemMoved(from, to);
                // Runs on every onMove call, so the full order is sent once for each row passed
                // during a drag, not once when the drag ends.
                update();
                return true;
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
            }

        });
        itemTouchHelper.attachToRecyclerView(mainRecyclerView);

        mainAdapter.setOnItemClickListener(new FriendGroupListAdapter.OnItemClickListener() {

            @Override
            public void onClick(int position, GroupBean bean) {
                // The rename dialog opens with the current name filled in. The request is keyed by
                // group id, not by list position, so a reorder made before confirming does not
                // change which group is renamed.
                new MiuiInputDialog.Builder(getActivity())
                        .setTitle("编辑分组")
                        .setContent(bean.getGroupName())
                        .setPositiveButton("确认", s -> {
                            if (TextUtils.isEmpty(s)) {
                                ToastHelp.get().show("请输入分组名称");
                                return;
                            }
                            modify(bean.getGroupId(), s);
                        })
                        .setNegativeButton("取消", s -> {
                        })
                        .show();
            }

            @Override
            public void onClickDelete(int position, GroupBean bean) {
                // The delete request runs only from the dialog's confirm button. No listener is
                // passed for the other button.
                DialogHelp.get().confrimYourChoice(getActivity(), "删除后，该组联系人将移动至默认分组", (dialog, which) -> delete(bean.getGroupId()), null);
            }

            @Override
            public void onLongClick(int position, GroupBean bean) {

            }

        });
    }

    /**
     * Builds two parallel comma-separated strings: group ids in display order and their 1-based
     * sort numbers. With groups A, B, C in that order, id is "A,B,C" and sort is "1,2,3". No comma
     * follows the last item, and an empty list gives two empty strings.
     */
    private void update() {
        StringBuilder id = new StringBuilder();
        StringBuilder sort = new StringBuilder();
        for (int i = 0; i < mainArrayList.size(); i++) {
            id.append(mainArrayList.get(i).getGroupId());
            sort.append(i + 1);
            if (i != mainArrayList.size() - 1) {
                id.append(",");
                sort.append(",");
            }
        }
        // A null listener is passed, so this screen does nothing with the result of the reorder
        // request.
        GroupModel.get().update(id.toString(), sort.toString(), null);
    }

    private void getGroup() {
        GroupModel.get().getList(new HttpListener() {

            @Override
            public void onSuccess(String result) {
                // The list is cleared and refilled rather than appended to, so repeated loads
                // never duplicate rows. requireNonNull throws if JsonUtil returns null.
                mainArrayList.clear();
                mainArrayList.addAll(Objects.requireNonNull(JsonUtil.json2ArrayList(result, GroupBean.class)));
                mainAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String result) {
                // Both buttons of the error dialog call getGroup again. Neither closes the screen.
                DialogHelp.get().queryDataLoadError(getActivity(), result,
                        (dialog, which) -> getGroup(),
                        (dialog, which) -> getGroup());
            }

        });
    }

    private void add(String groupName) {
        // On success the list is reloaded from the server rather than edited locally. On failure
        // the server's message is shown and the list stays as it was. delete and modify below
        // follow the same pattern.
        GroupModel.get().add(groupName, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                getGroup();
            }

            @Override
            public void onFailure(String result) {
                ToastHelp.get().show(result);
            }
        });
    }

    private void delete(String id) {
        GroupModel.get().delete(id, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                getGroup();
            }

            @Override
            public void onFailure(String result) {
                ToastHelp.get().show(result);
            }
        });
    }

    private void modify(String id, String name) {
        GroupModel.get().modify(id, name, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                getGroup();
            }

            @Override
            public void onFailure(String result) {
                ToastHelp.get().show(result);
            }
        });
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onMessageEvent(MessageEvent messageEvent) {
        // Type "1" shows the event's log text in a dialog whose two buttons both call logout. Type
        // "4" expects "<id>|<member>": the text before the first '|' has to parse as a long, and
        // the rest is added as the only new member of that JMessage group. For example, "123|abc"
        // gives id 123 and member "abc". Any other type is ignored.
        if (messageEvent.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", messageEvent.getBean().getLogContent(), (dialog, which) -> logout(), (dialog, which) -> logout());
        } else if (messageEvent.getType().equals("4")) {
            if (messageEvent.getBean() != null) {
                String content = messageEvent.getBean().getLogContent();
                int flag = content.indexOf("|");
                long id = Long.parseLong(content.substring(0, flag));
                String mobile = content.substring(flag + 1);
                List<String> strings = new ArrayList<>();
                strings.add(mobile);
                JMessageClient.addGroupMembers(id, strings, null);
            }
        }
    }

}
