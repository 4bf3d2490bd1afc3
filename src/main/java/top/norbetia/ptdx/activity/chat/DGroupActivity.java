/*
 * Shows the members of one JMessage group in a five-column grid. The group id comes from the "id"
 * extra; a missing id shows a data error and closes the screen before the grid is set up. getData
 * asks JMessage for the members and, on success, replaces the list with them followed by one null
 * entry, then redraws the grid.
 */
package top.norbetia.ptdx.activity.chat;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.GroupMemberInfo;

import com.library.flowlayout.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.GroupMemberListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;

public class DGroupActivity extends BaseActivity {

    private Toolbar mainToolbar;
    private RecyclerView mainRecyclerView;

    private GroupMemberListAdapter mainAdapter;
    /**
     * Shared with the adapter; getData rebuilds it in place and then notifies the adapter.
     */
    private ArrayList<GroupMemberInfo> mainArrayList;

    /**
     * Boxed group id; getLongExtra returns 0 when the extra is absent, which initData treats as
     * missing.
     */
    private Long id;

    @Override
    public void initView() {
        setContentView(R.layout.activity_chat_dgroup);
        mainToolbar = findViewById(R.id.mainToolbar);
        mainRecyclerView = findViewById(R.id.mainRecyclerView);
    }

    @Override
    public void initData() {
        id = getIntent().getLongExtra("id", 0L);
        if (id == 0) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }
        mainArrayList = new ArrayList<>();
        mainAdapter = new GroupMemberListAdapter(mainArrayList);
        BaseApp.get().setRecyclerView(getActivity(), mainRecyclerView, mainAdapter);
        // Set after setRecyclerView, so this five-column grid is the layout manager in effect.
        mainRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        // 8 dp of space around cells, converted to pixels.
        mainRecyclerView.addItemDecoration(new SpaceItemDecoration(BaseApp.get().dip2Px(8)));
        setToolbar(mainToolbar, "聊天信息");
        getData();
    }

    @Override
    public void initEven() {

    }

    //获取数据
    private void getData() {
        JMessageClient.getGroupMembers(id, new RequestCallback<List<GroupMemberInfo>>() {
            @Override
            public void gotResult(int i, String s, List<GroupMemberInfo> groupMemberInfos) {
                // On failure the list is null: the reason is shown and the grid stays as it is.
                if (i != 0) {
                    ToastHelp.get().show(s);
                    return;
                }
                mainArrayList.clear();
                mainArrayList.addAll(groupMemberInfos);
                // A null entry always follows the members, so three members give the adapter four
                // cells.
                mainArrayList.add(null);
                mainAdapter.notifyDataSetChanged();
            }

        });
    }

    private void getMember() {

    }

}
