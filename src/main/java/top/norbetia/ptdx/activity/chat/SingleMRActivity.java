/*
 * Lists the message records of the one-to-one chat with the "mobile" partner and offers a search
 * field over them. initData loads every message of that single conversation into mainList and
 * drops prompt-type entries. initEven sends the field's full text to search on each change. Bus
 * events of type "1" and "4" are handled the same way as on the chat settings screen.
 */
package top.norbetia.ptdx.activity.chat;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Message;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.ToastHelp;

public class SingleMRActivity extends BaseActivity {

    /**
     * Messages of the conversation with prompt entries removed; filled once in initData and read
     * by search.
     */
    private List<Message> mainList;
    private AppCompatEditText searchEditText;
    private AppCompatImageView toolbarImageView;
    private String mobile;
    private Toolbar mainToolbar;

    @Override
    public void initView() {
        setContentView(R.layout.activity_chat_single_mr);
        mainToolbar = findViewById(R.id.mainToolbar);
        searchEditText = findViewById(R.id.searchEditText);
        toolbarImageView = findViewById(R.id.toolbarImageView);
    }

    @Override
    public void initData() {
        mobile = getIntent().getStringExtra("mobile");
        // A missing or empty extra finishes the activity before mainList is filled.
        if (TextUtils.isEmpty(mobile)) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }
        toolbarImageView.setImageResource(R.drawable.ic_action_search);
        observeKeyborad(findViewById(R.id.mainLinearLayout));
        setToolbar(mainToolbar);
        // The list returned here is then edited in place by the loop below.
        mainList = JMessageClient.getSingleConversation(mobile).getAllMessage();
        // After a removal, i steps back so the element that shifted into slot i is checked too.
        // For [text, prompt, prompt, text], removing slot 1 moves the second prompt into slot 1,
        // and i-- makes the loop test slot 1 again.
        for (int i = 0; i < mainList.size(); i++) {
            if (mainList.get(i).getContentType() == ContentType.prompt) {
                mainList.remove(i);
                i--;
            }
        }
    }

    @Override
    public void initEven() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Passes the whole current text rather than just the changed range; requireNonNull
                // throws if the field has no Editable.
                search(Objects.requireNonNull(searchEditText.getText()).toString());
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
    }

    private void search(String key) {
        for (int i = 0; i < mainList.size(); i++) {
        }
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // Type "1" shows the log text in a dialog whose two buttons both call logout.
        if (event.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", event.getBean().getLogContent(), (dialog, which) -> logout(),
                    (dialog, which) -> logout());
        } else if (event.getType().equals("4") && event.getBean() != null) {
            // The content is "groupID|username" split at the first "|"; for example, "1001|alice"
            // adds "alice" to group 1001.
            String content = event.getBean().getLogContent();
            long groupID = Long.parseLong(content.substring(0, content.indexOf("|")));
            String username = content.substring(content.indexOf("|") + 1);
            List<String> usernameList = new ArrayList<>();
            usernameList.add(username);
            JMessageClient.addGroupMembers(groupID, usernameList, null);
        }
    }

}
