/*
 * Shows and edits the settings of one group chat, chosen by the "id" long extra: its name, notice,
 * avatar, member grid, pin-to-top and no-disturb switches, and leaving the group. initView binds
 * the views, initData loads the group info and members through asynchronous JMessageClient calls
 * and builds the adapter, and initEven attaches the handlers, which use both. The pin and
 * no-disturb choices are kept in SharedHelp under keys ending in the group id, with "1" for on and
 * "2" for off. A new avatar goes from the image picker to a square crop and then to upload, with
 * each step arriving in onActivityResult.
 */
package top.norbetia.ptdx.activity.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.api.BasicCallback;

import com.dmcbig.mediapicker.entity.Media;
import com.library.flowlayout.SpaceItemDecoration;
import com.squareup.otto.Subscribe;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.norbetia.miuidialog.MiuiInputDialog;
import top.norbetia.ptdx.R;
import top.norbetia.ptdx.activity.main.MainActivity;
import top.norbetia.ptdx.adapter.GroupMemberListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseConstant;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.util.TimeUtil;

/**
 * 聊天设置群聊界面
 */
public class GroupDTActivity extends BaseActivity {

    private Toolbar mainToolbar;
    private RecyclerView mainRecyclerView;
    private LinearLayoutCompat avatarLinearLayout;
    private AppCompatImageView avatarImageView;
    private LinearLayoutCompat nameLinearLayout;
    private AppCompatTextView nameTextView;
    private LinearLayoutCompat qrCodeLinearLayout;
    private AppCompatTextView noticeTextView;
    private LinearLayoutCompat topLinearLayout;
    private SwitchCompat topSwitch;
    private LinearLayoutCompat noDisturbLinearLayout;
    private SwitchCompat noDisturbSwitch;
    private AppCompatTextView deleteTextView;
    private GroupMemberListAdapter mainAdapter;
    /**
     * Holds the group's members followed by one trailing null entry; the adapter shows that null
     * as the invite cell, and clicks on it start invite().
     */
    private ArrayList<GroupMemberInfo> mainArrayList;
    /**
     * The group id from the intent; 0 means the extra was missing and the screen closes in
     * initData.
     */
    private Long id;
    /**
     * Stays null until getGroupInfo succeeds, so every handler that edits the group checks it
     * first.
     */
    private GroupInfo groupInfo;

    @Override
    public void initView() {

        setContentView(R.layout.activity_chat_group_dt);
        mainToolbar = findViewById(R.id.mainToolbar);
        mainRecyclerView = findViewById(R.id.mainRecyclerView);
        avatarLinearLayout = findViewById(R.id.avatarLinearLayout);
        avatarImageView = findViewById(R.id.avatarImageView);
        nameLinearLayout = findViewById(R.id.nameLinearLayout);
        nameTextView = findViewById(R.id.nameTextView);
        qrCodeLinearLayout = findViewById(R.id.qrCodeLinearLayout);
        noticeTextView = findViewById(R.id.noticeTextView);
        topLinearLayout = findViewById(R.id.topLinearLayout);
        topSwitch = findViewById(R.id.topSwitch);
        noDisturbLinearLayout = findViewById(R.id.noDisturbLinearLayout);
        noDisturbSwitch = findViewById(R.id.noDisturbSwitch);
        deleteTextView = findViewById(R.id.deleteTextView);

    }

    @Override
    public void initData() {

        // getLongExtra falls back to 0, so a missing extra is caught by the check below.
        id = getIntent().getLongExtra("id", 0);
        if (id == 0) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }

        // The groupInfo field is assigned only in this callback, and the click handlers for name,
        // notice, no-disturb and avatar all read it: until then they do nothing.
        JMessageClient.getGroupInfo(id, new GetGroupInfoCallback() {
            @Override
            public void gotResult(int i, String s, GroupInfo groupInfo) {
                // On failure the info is null: the reason is shown and the field stays unset.
                if (i != 0) {
                    ToastHelp.get().show(s);
                    return;
                }
                GroupDTActivity.this.groupInfo = groupInfo;
                nameTextView.setText(groupInfo.getGroupName());
                if (TextUtils.isEmpty(groupInfo.getGroupDescription())) {
                    noticeTextView.setText("暂无公告");
                } else {
                    noticeTextView.setText(groupInfo.getGroupDescription());
                }
                // The avatar needs a second asynchronous call, made only once the info has
                // arrived; the bitmap is shown as a circle.
                groupInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
                    @Override
                    public void gotResult(int i, String s, Bitmap bitmap) {
                        ImageHelp.get().displayCircle(bitmap, avatarImageView);
                    }
                });
            }
        });

        mainArrayList = new ArrayList<>();
        mainAdapter = new GroupMemberListAdapter(mainArrayList);
        BaseApp.get().setRecyclerView(getActivity(), mainRecyclerView, mainAdapter);
        // Five members per row with 8dp between cells.
        mainRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        mainRecyclerView.addItemDecoration(new SpaceItemDecoration(BaseApp.get().dip2Px(8)));

        // Only a stored "1" checks a switch; "2" or any other value leaves it off. These switches
        // are set before initEven adds their listeners, so restoring them writes nothing back.
        topSwitch.setChecked(SharedHelp.get().getString("shared_message_list_top_" + id).equals("1"));
        noDisturbSwitch.setChecked(SharedHelp.get().getString("shared_message_no_disturb_" + id).equals("1"));

        setToolbar(mainToolbar, "聊天信息");
        observeKeyborad(findViewById(R.id.mainLinearLayout));

        // The members load in their own call, independent of the group info request above.
        getMember();

    }

    @Override
    public void initEven() {

        // initData has closed the screen for want of a group: nothing was set up to listen to.
        if (isFinishing()) {
            return;
        }

        // Only the trailing entry has a null bean; any other cell opens that member's detail page
        // by username.
        mainAdapter.setOnItemClickListener((position, bean) -> {
            if (bean == null) {
                invite();
            } else {
                ActivityManager.get().startFriendDetailed(getActivity(), bean.getUserInfo().getUserName(), "3");
            }
        });

        avatarLinearLayout.setOnClickListener(v -> {
            if (groupInfo != null) {
                // Asks for a single image; the choice returns to onActivityResult under
                // CODE_ALBUM.
                ActivityManager.get().startImagePicker(getActivity(), 1, BaseConstant.CODE_ALBUM);
            }
        });

        nameLinearLayout.setOnClickListener(v -> {
            if (groupInfo == null) {
                return;
            }
            // The dialog opens with the current name; an empty entry is refused before updateName
            // is called.
            new MiuiInputDialog.Builder(this)
                    .setTitle("修改群聊名称")
                    .setContent(groupInfo.getGroupName())
                    .setPositiveButton("确认", content -> {
                        if (TextUtils.isEmpty(content)) {
                            ToastHelp.get().show("请输入群聊名称");
                            return;
                        }
                        updateName(content);
                    })
                    .setNegativeButton("取消", content -> {

                    })
                    .show();
        });

        qrCodeLinearLayout.setOnClickListener(v -> {
            // The same group id is passed on to GroupCDActivity.
            Intent intent = new Intent(getActivity(), GroupCDActivity.class);
            intent.putExtra("id", id);
            ActivityManager.get().start(getActivity(), intent);
        });

        noticeTextView.setOnClickListener(v -> {
            if (groupInfo == null) {
                return;
            }
            // Only the owner may edit the notice: the owner's username is compared with the
            // signed-in member's mobile number.
            if (!groupInfo.getOwnerMemberInfo().getUserInfo().getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile())) {
                ToastHelp.get().show("只有群主能修改公告");
                return;
            }
            new MiuiInputDialog.Builder(this)
                    .setTitle("修改群公告")
                    .setContent(groupInfo.getGroupDescription())
                    .setPositiveButton("确认", content -> {
                        if (TextUtils.isEmpty(content)) {
                            ToastHelp.get().show("请输入群公告");
                            return;
                        }
                        updateNotice(content);
                    })
                    .setNegativeButton("取消", content -> {

                    })
                    .show();
        });

        // Tapping the row flips the switch, which fires the listener below just as a direct tap
        // would.
        topLinearLayout.setOnClickListener(v -> topSwitch.setChecked(!topSwitch.isChecked()));

        topSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The value written here is the one initData reads back on the next visit.
            if (isChecked) {
                SharedHelp.get().putString("shared_message_list_top_" + id, "1");
            } else {
                SharedHelp.get().putString("shared_message_list_top_" + id, "2");
            }
        });

        noDisturbLinearLayout.setOnClickListener(v -> noDisturbSwitch.setChecked(!noDisturbSwitch.isChecked()));

        noDisturbSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Without the group's info the switch goes back (a listener's own setChecked does not
            // call it again).
            if (groupInfo == null) {
                buttonView.setChecked(!isChecked);
                return;
            }
            // The local flag is written first, and the server call then receives 1 for on or 2 for
            // off; the toast is shown once the call returns.
            if (isChecked) {
                SharedHelp.get().putString("shared_message_no_disturb_" + id, "1");
                groupInfo.setNoDisturb(1, new BasicCallback() {
                    @Override
                    public void gotResult(int i, String s) {
                        ToastHelp.get().show("设置成功");
                    }
                });
            } else {
                SharedHelp.get().putString("shared_message_no_disturb_" + id, "2");
                groupInfo.setNoDisturb(2, new BasicCallback() {
                    @Override
                    public void gotResult(int i, String s) {
                        ToastHelp.get().show("设置成功");
                    }
                });
            }
        });

        // After confirmation the local conversation is deleted first, then the group is left on
        // the server.
        deleteTextView.setOnClickListener(v -> DialogHelp.get().confrimYourChoice(getActivity(), "退出群组？", (dialog, which) -> {
            JMessageClient.deleteGroupConversation(id);
            JMessageClient.exitGroup(id, new BasicCallback() {
                @Override
                public void gotResult(int i, String s) {
                    // On success the app returns to MainActivity and closes this screen; on
                    // failure it stays, showing the reason.
                    if (i == 0) {
                        ToastHelp.get().show("退出成功");
                        ActivityManager.get().start(getActivity(), MainActivity.class);
                        ActivityManager.get().finish(getActivity());
                    } else {
                        ToastHelp.get().show(s);
                    }
                }
            });
        }, null));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results or results without data are ignored for both request codes.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                // Second step of the avatar flow: the cropped file's path is uploaded.
                case UCrop.REQUEST_CROP:
                    final Uri resultUri = UCrop.getOutput(data);
                    updateAvatar(Objects.requireNonNull(resultUri).getPath());
                    break;
                case BaseConstant.CODE_ALBUM:
                    // The picker returns a list under "select_result"; only its first item is
                    // used, matching the single image requested.
                    ArrayList<Media> select = data.getParcelableArrayListExtra("select_result");
                    Uri uri = Uri.fromFile(new File(Objects.requireNonNull(select).get(0).path));
                    // The crop goes to a new file in the cache, so the picked file is kept. The
                    // output is square and at most 400x400.
                    UCrop.of(uri, Uri.fromFile(new File(FileHelp.get().getCachePath(), "crop" + TimeUtil.getStampAll() + ".jpg")))
                            .withAspectRatio(1, 1)
                            .withMaxResultSize(400, 400)
                            .start(this);
                    break;
            }
        }
    }

    /**
     * Joins the usernames of the current members, skipping the null invite entry, into a comma
     * list, then opens FriendIGActivity with it and the group id. For members "a" and "b" the
     * builder holds "a,b," and the trailing comma is cut off, giving "a,b".
     */
    private void invite() {

        StringBuilder mobile = new StringBuilder();
        for (int i = 0; i < mainArrayList.size(); ++i) {
            if (mainArrayList.get(i) == null) continue;
            mobile.append(mainArrayList.get(i).getUserInfo().getUserName());
            mobile.append(",");
        }
        String temp = mobile.toString();
        mobile = new StringBuilder(temp.substring(0, temp.length() - 1));

        Intent intent = new Intent(getActivity(), FriendIGActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("mobile", mobile.toString());
        ActivityManager.get().start(getActivity(), intent);

    }

    /**
     * Replaces the grid's contents with a fresh member list from the server.
     */
    private void getMember() {

        JMessageClient.getGroupMembers(id, new RequestCallback<List<GroupMemberInfo>>() {
            @Override
            public void gotResult(int i, String s, List<GroupMemberInfo> groupMemberInfoList) {
                // On failure the list is null: the reason is shown and the grid stays as it is.
                if (i != 0) {
                    ToastHelp.get().show(s);
                    return;
                }
                mainArrayList.clear();
                mainArrayList.addAll(groupMemberInfoList);
                // The null goes last so the invite cell always follows the members.
                mainArrayList.add(null);
                mainAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * The label changes only once the server confirms the new name; on failure it keeps the old
     * one.
     */
    private void updateName(String groupName) {
        groupInfo.updateName(groupName, new BasicCallback() {
            @Override
            public void gotResult(int i, String s) {
                if (i == 0) {
                    nameTextView.setText(groupName);
                } else {
                    ToastHelp.get().show(s);
                }
            }
        });

    }

    /**
     * Uploads a reduced copy of the cropped image, written to a new file named by timestamp; on
     * success the local cropped file is shown rather than a downloaded one.
     */
    private void updateAvatar(String path) {
        ToastHelp.get().showHandler();
        groupInfo.updateAvatar(FileHelp.get().createImage(TimeUtil.getStamp() + "", ImageHelp.get().getSmall(path)), "", new BasicCallback() {
            @Override
            public void gotResult(int i, String s) {
                if (i == 0) {
                    ImageHelp.get().displayCircle(path, avatarImageView);
                } else {
                    ToastHelp.get().show(s);
                }
            }
        });
    }

    /**
     * As with the name, the shown notice changes only after the server accepts it.
     */
    private void updateNotice(String notice) {

        groupInfo.updateDescription(notice, new BasicCallback() {
            @Override
            public void gotResult(int i, String s) {
                if (i == 0) {
                    noticeTextView.setText(notice);
                } else {
                    ToastHelp.get().show(s);
                }
            }
        });

    }

    /**
     * Type "1" shows the log content as a system notice, and either button logs out. Type "4"
     * carries "groupId|member" in its log content; for "123|abc", member "abc" is added to group
     * 123 with no callback. The group id comes from the message, not from this screen.
     */
    @Subscribe
    public void onMessageEvent(MessageEvent messageEvent) {

        if (messageEvent.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", messageEvent.getBean().getLogContent(),
                    (dialog, which) -> logout(), (dialog, which) -> logout());
            return;
        }
        if (messageEvent.getType().equals("4") && messageEvent.getBean() != null) {
            String message = messageEvent.getBean().getLogContent();
            long groupId = Long.parseLong(message.substring(0, message.indexOf("|")));
            String member = message.substring(message.indexOf("|") + 1);
            List<String> list = new ArrayList<>();
            list.add(member);
            JMessageClient.addGroupMembers(groupId, list, null);
        }

    }

}
