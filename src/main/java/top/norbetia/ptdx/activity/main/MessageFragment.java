/*
 * Builds the chat list from the JMessage conversations and turns each latest message into a
 * one-line preview. Rows are ordered by two flags per conversation, kept in SharedHelp under
 * "shared_message_list_read_" and "shared_message_list_top_" followed by the row's sign. A read
 * value of "2" marks a row unread, "1" marks it read, and a top value of "1" pins it. Every path
 * that changes a flag or receives a message ends in getMessage, which refills BaseApp's message
 * list and calls redDotNotify to publish the unread count. SDK events arrive between
 * registerEventReceiver in initData and unRegisterEventReceiver in onDestroy.
 */
package top.norbetia.ptdx.activity.main;

import android.text.TextUtils;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.noober.menu.FloatMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.MessageListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseBusClient;
import top.norbetia.ptdx.base.BaseFragment;
import top.norbetia.ptdx.base.CountDown;
import top.norbetia.ptdx.base.LineDecoration;
import top.norbetia.ptdx.bean.MessageListBean;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.util.TimeUtil;
import top.norbetia.ptdx.view.PullRefreshView;
import top.norbetia.ptdx.voice.XFVoiceDialog;

@ContentView(R.layout.fragment_main_message)
public class MessageFragment extends BaseFragment {

    @ViewInject(R.id.mainPullRefreshView)
    PullRefreshView mainPullRefreshView;

    /**
     * Adapter built over the list returned by BaseApp.get().getMessageArrayList(). getMessage
     * clears and refills that list rather than handing the adapter a new one.
     */
    MessageListAdapter mainAdapter;

    @Override
    public void initData() {
        // Cleared before the adapter is built so no rows from an earlier instance remain. The real
        // load happens in onResume.
        BaseApp.get().getMessageArrayList().clear();
        mainAdapter = new MessageListAdapter(BaseApp.get().getMessageArrayList());
        mainPullRefreshView.setItemDecoration(new LineDecoration(1));
        mainPullRefreshView.setAdapter(mainAdapter);
        mainPullRefreshView.setCanLoadMore(false);
        // Registers this fragment so the two onEventMainThread overloads receive offline and live
        // messages. It must stay paired with the unregister in onDestroy.
        JMessageClient.registerEventReceiver(this);
    }

    @Override
    public void initEven() {

        // A tap on the list view itself reloads only when the list is empty, so an empty screen
        // acts as a retry button.
        mainPullRefreshView.setOnClickListener(v -> {
            if (BaseApp.get().getMessageArrayList().size() == 0) {
                getMessage();
            }
        });

        mainPullRefreshView.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMessage();
            }

            @Override
            public void onLoadMore() {
                getMessage();
            }
        });

        // Row handlers identify the target by bean.getSign(). That is a user name for single chats
        // and the decimal group ID for groups, which is why the group branches call Long.parseLong
        // on it.
        mainAdapter.setOnItemClickListener(new MessageListAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position, MessageListBean bean) {
                if (bean.getInfo() instanceof UserInfo) {
                    ActivityManager.get().startChatSignle(getActivity(), bean.getSign());
                } else {
                    ActivityManager.get().startChatGroup(getActivity(), Long.parseLong(bean.getSign()));
                }
                // The read flag is written only when the CountDown set with 1000, 1000 finishes,
                // not at once. Then only this row is redrawn and the unread count recomputed.
                new CountDown(1000, 1000) {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        SharedHelp.get().putString("shared_message_list_read_" + bean.getSign(), "1");
                        mainAdapter.notifyItemChanged(position);
                        redDotNotify();
                    }
                }.start();
            }

            @Override
            public void onClickVoice(int position, MessageListBean bean) {
                // The dialog hands back recognised text, which is sent as a text message into the
                // row's single or group conversation.
                XFVoiceDialog.get().show(getActivity(), text -> {
                    Conversation conversation;
                    if (bean.getInfo() instanceof UserInfo) {
                        conversation = Conversation.createSingleConversation(bean.getSign());
                    } else {
                        conversation = Conversation.createGroupConversation(Long.parseLong(bean.getSign()));
                    }
                    Message message = conversation.createSendTextMessage(text);
                    // The result code is ignored, so the row is marked read and the list reloaded
                    // whether or not the send succeeded.
                    message.setOnSendCompleteCallback(new BasicCallback() {
                        @Override
                        public void gotResult(int i, String s) {
                            SharedHelp.get().putString("shared_message_list_read_" + bean.getSign(), "1");
                            getMessage();
                        }
                    });
                    JMessageClient.sendMessage(message);
                });
            }

            @Override
            public void onLongClick(int position, MessageListBean bean) {
                FloatMenu floatMenu = new FloatMenu(Objects.requireNonNull(getActivity()));
                // The three labels mirror current state: the first offers the opposite of the read
                // flag, the second the opposite of the pin flag, and the third deletes the chat.
                String[] titles = new String[3];
                if (SharedHelp.get().getString("shared_message_list_read_" + bean.getSign()).equals("1")) {
                    titles[0] = "标记未读";
                } else {
                    titles[0] = "标记已读";
                }
                if (SharedHelp.get().getString("shared_message_list_top_" + bean.getSign()).equals("1")) {
                    titles[1] = "取消置顶";
                } else {
                    titles[1] = "聊天置顶";
                }
                titles[2] = "删除聊天";
                floatMenu.items(BaseApp.get().dip2Px(96), titles);
                floatMenu.setOnItemClickListener((view, index) -> {
                    switch (index) {
                        // Any read value other than "1", including an unset one, becomes "1". A
                        // "1" becomes "2", which redDotNotify counts as unread.
                        case 0:
                            if (SharedHelp.get().getString("shared_message_list_read_" + bean.getSign()).equals("1")) {
                                SharedHelp.get().putString("shared_message_list_read_" + bean.getSign(), "2");
                            } else {
                                SharedHelp.get().putString("shared_message_list_read_" + bean.getSign(), "1");
                            }
                            getMessage();
                            break;
                        case 1:
                            if (SharedHelp.get().getString("shared_message_list_top_" + bean.getSign()).equals("1")) {
                                SharedHelp.get().putString("shared_message_list_top_" + bean.getSign(), "2");
                            } else {
                                SharedHelp.get().putString("shared_message_list_top_" + bean.getSign(), "1");
                            }
                            getMessage();
                            break;
                        case 2:
                            // The row is dropped locally before the SDK conversation is deleted.
                            // getMessage then rebuilds the list from what the SDK still holds.
                            BaseApp.get().getMessageArrayList().remove(position);
                            mainPullRefreshView.setComplete();
                            if (bean.getInfo() instanceof UserInfo) {
                                JMessageClient.deleteSingleConversation(bean.getSign());
                            } else {
                                JMessageClient.deleteGroupConversation(Long.parseLong(bean.getSign()));
                            }
                            getMessage();
                            break;
                    }
                });
                floatMenu.show(BaseApp.get().getPoint());
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // With no conversations yet, the loading state shows and the load waits until the
        // CountDown set with 5 * 1000 finishes. This reads the list again later instead of showing
        // it empty straight away.
        if (JMessageClient.getConversationList() != null && JMessageClient.getConversationList().size() == 0) {
            mainPullRefreshView.setLoading();
            new CountDown(5 * 1000, 1000) {
                @Override
                public void onFinish() {
                    super.onFinish();
                    getMessage();
                }
            }.start();
        } else {
            getMessage();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        JMessageClient.unRegisterEventReceiver(this);
    }

    /**
     * Every refresh path runs through here. It clears the shared list, shows loading, builds one
     * bean per conversation, sorts them into tiers, then calls setComplete and redDotNotify. An
     * exception outside the per-conversation loop is printed, and the list keeps whatever was
     * added before it.
     */
    final void getMessage() {
        try {
            BaseApp.get().getMessageArrayList().clear();
            mainPullRefreshView.setLoading();
            ArrayList<MessageListBean> beanArrayList = new ArrayList<>();
            List<Conversation> conversationArrayList = JMessageClient.getConversationList();
            for (int i = 0; i < conversationArrayList.size(); i++) {
                // The inner catch drops only the conversation that threw, such as one whose
                // getLatestMessage returns null, so one bad entry doesn't empty the list.
                try {
                    Conversation conversation = conversationArrayList.get(i);
                    MessageListBean bean = new MessageListBean();
                    Message message = conversation.getLatestMessage();
                    if (message.getTargetInfo() instanceof UserInfo) {
                        UserInfo info = (UserInfo) message.getTargetInfo();
                        bean.setInfo(info);
                        // A single chat is named by the remark BaseApp holds for that user name,
                        // falling back to the nickname when the remark is empty.
                        String remark = BaseApp.get().getMobileRemark(info.getUserName());
                        if (TextUtils.isEmpty(remark)) {
                            remark = info.getNickname();
                        }
                        bean.setName(remark);
                        bean.setSign(info.getUserName());
                    } else {
                        GroupInfo info = (GroupInfo) message.getTargetInfo();
                        bean.setInfo(info);
                        bean.setName(info.getGroupName());
                        bean.setSign(info.getGroupID() + "");
                    }
                    // Content types not listed leave the preview unset. A text body containing a
                    // marker such as "card|mobile:" or "link|" shows a bracketed tag instead of
                    // the raw text.
                    switch (conversation.getLatestMessage().getContentType()) {
                        case prompt:
                            bean.setMessage("撤回了一条消息");
                            break;
                        case text:
                            String message_text = ((TextContent) conversation.getLatestMessage().getContent()).getText();
                            if (message_text.contains("card|mobile:")) {
                                bean.setMessage("[名片]");
                            } else if (message_text.contains("call|mobile:")) {
                                bean.setMessage("[语音通话]");
                            } else if (message_text.contains("video|mobile:")) {
                                bean.setMessage("[视频通话]");
                            } else if (message_text.contains("link|")) {
                                bean.setMessage("[链接]");
                            } else {
                                bean.setMessage(message_text);
                            }
                            break;
                        case image:
                            bean.setMessage("[图片]");
                            break;
                        case voice:
                            bean.setMessage("[语音]");
                            break;
                        case video:
                            bean.setMessage("[视频]");
                            break;
                        case file:
                            bean.setMessage("[文件]");
                            break;
                        case location:
                            bean.setMessage("[位置]");
                            break;
                        case eventNotification:
                            bean.setMessage(((EventNotificationContent) conversation.getLatestMessage().getContent()).getEventText());
                            break;
                    }
                    bean.setTime(TimeUtil.format(conversation.getLatestMessage().getCreateTime()));
                    beanArrayList.add(bean);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            // Tier one holds rows that are both pinned and unread. Removing at i and then
            // decrementing i keeps the element that slides into slot i from being skipped.
            for (int i = 0; i < beanArrayList.size(); i++) {
                String sign = beanArrayList.get(i).getSign();
                if (SharedHelp.get().getString("shared_message_list_top_" + sign).equals("1")
                        && SharedHelp.get().getString("shared_message_list_read_" + sign).equals("2")) {
                    BaseApp.get().getMessageArrayList().add(beanArrayList.get(i));
                    beanArrayList.remove(i);
                    i--;
                }
            }
            // Tier two takes the remaining pinned rows and tier three the unread ones. For
            // example, A (pinned, read), B (unread), C (pinned, unread) and D (neither) end up as
            // C, A, B, D, each tier keeping the SDK's order.
            for (int i = 0; i < beanArrayList.size(); i++) {
                String sign = beanArrayList.get(i).getSign();
                if (SharedHelp.get().getString("shared_message_list_top_" + sign).equals("1")) {
                    BaseApp.get().getMessageArrayList().add(beanArrayList.get(i));
                    beanArrayList.remove(i);
                    i--;
                }
            }
            for (int i = 0; i < beanArrayList.size(); i++) {
                String sign = beanArrayList.get(i).getSign();
                if (SharedHelp.get().getString("shared_message_list_read_" + sign).equals("2")) {
                    BaseApp.get().getMessageArrayList().add(beanArrayList.get(i));
                    beanArrayList.remove(i);
                    i--;
                }
            }
            // Rows that are neither pinned nor unread go last, in their original order.
            BaseApp.get().getMessageArrayList().addAll(beanArrayList);
            mainPullRefreshView.setComplete();
            redDotNotify();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts rows whose read flag is "2" and stores the count as a string under
     * "shared_message_number". It then posts a MessageEvent on BaseBusClient so listeners
     * elsewhere can read the new count.
     */
    final void redDotNotify() {
        int unreadCount = 0;
        for (int i = 0; i < BaseApp.get().getMessageArrayList().size(); i++) {
            if (SharedHelp.get().getString("shared_message_list_read_" + BaseApp.get().getMessageArrayList().get(i).getSign()).equals("2")) {
                unreadCount++;
            }
        }
        SharedHelp.get().putString("shared_message_number", unreadCount + "");
        BaseBusClient.get().post(new MessageEvent("2", null));
    }

    /**
     * Marks each offline message's conversation unread unless the sender is the logged-in member,
     * matched against getMemberMobile, or the conversation is the one getCurrentSign reports. It
     * reloads once for the whole batch.
     */
    public void onEventMainThread(OfflineMessageEvent event) {
        for (int i = 0; i < event.getOfflineMessageList().size(); i++) {
            Message message = event.getOfflineMessageList().get(i);
            UserInfo fromUser = message.getFromUser();
            if (message.getTargetInfo() instanceof UserInfo) {
                UserInfo info = (UserInfo) message.getTargetInfo();
                if (!fromUser.getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile()) &&
                        !BaseApp.get().getCurrentSign().equals(info.getUserName())) {
                    // For single chats the key uses the sender's user name, not the target's.
                    SharedHelp.get().putString("shared_message_list_read_" + fromUser.getUserName(), "2");
                }
            } else {
                GroupInfo info = (GroupInfo) message.getTargetInfo();
                if (!fromUser.getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile()) &&
                        !BaseApp.get().getCurrentSign().equals(info.getGroupID() + "")) {
                    SharedHelp.get().putString("shared_message_list_read_" + ((GroupInfo) message.getTargetInfo()).getGroupID(), "2");
                }
            }
        }
        getMessage();
    }

    /**
     * Applies the same rule as the offline handler to one live message, followed by a reload.
     */
    public void onEventMainThread(cn.jpush.im.android.api.event.MessageEvent event) {
        Message message = event.getMessage();
        UserInfo fromUser = message.getFromUser();
        if (message.getTargetInfo() instanceof UserInfo) {
            UserInfo info = (UserInfo) message.getTargetInfo();
            if (!fromUser.getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile()) &&
                    !BaseApp.get().getCurrentSign().equals(info.getUserName())) {
                SharedHelp.get().putString("shared_message_list_read_" + fromUser.getUserName(), "2");
            }
        } else {
            GroupInfo info = (GroupInfo) message.getTargetInfo();
            if (!fromUser.getUserName().equals(BaseApp.get().getMemberBean().getMemberMobile()) &&
                    !BaseApp.get().getCurrentSign().equals(info.getGroupID() + "")) {
                SharedHelp.get().putString("shared_message_list_read_" + ((GroupInfo) message.getTargetInfo()).getGroupID(), "2");
            }
        }
        getMessage();
    }

}
