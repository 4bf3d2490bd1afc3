/*
 * Screen for sending a red packet with an amount and a message. As the amount is typed, the label
 * beside it shows the value, treated as 0 when empty and capped at 200. The send button hides the
 * keyboard, rejects any non-positive amount and passes the rest on to make().
 */
package top.norbetia.ptdx.activity.chat;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.help.ToastHelp;

/**
 * 聊天发送红包
 */
public class RedpacketActivity extends BaseActivity {

    private Toolbar mainToolbar;
    private AppCompatEditText moneyEditText;
    private AppCompatEditText contentEditText;
    private AppCompatTextView moneyTextView;
    private AppCompatTextView sendTextView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_chat_redpacket);
        mainToolbar = findViewById(R.id.mainToolbar);
        moneyEditText = findViewById(R.id.moneyEditText);
        contentEditText = findViewById(R.id.contentEditText);
        moneyTextView = findViewById(R.id.moneyTextView);
        sendTextView = findViewById(R.id.sendTextView);
    }

    @Override
    public void initData() {
        setToolbar(mainToolbar, "发红包");
        observeKeyborad(findViewById(R.id.mainRelativeLayout));
    }

    @Override
    public void initEven() {

        moneyEditText.addTextChangedListener(new TextWatcher() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // An empty field or a lone point (the one partial entry the decimal keyboard allows)
                // counts as 0.00, and values above 200 are clamped. For example, typing 250 resets
                // the field to "200" and the label to "￥200.0".
                String temp = Objects.requireNonNull(moneyEditText.getText()).toString();
                temp = TextUtils.isEmpty(temp) || temp.equals(".") ? "0.00" : temp;
                double money = Double.parseDouble(temp);

                if (money > 200) {
                    // Setting the text inside onTextChanged runs this watcher again with "200",
                    // which is not above 200, so it stops after one more pass.
                    moneyEditText.setText("200");
                    money = 200;
                }
                // A blank field is parsed as 0.0 and shown as "￥0.0"; any value at or below zero
                // is also shown as 0.
                money = money <= 0 ? 0 : money;
                moneyTextView.setText("￥");
                moneyTextView.append("" + money);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        sendTextView.setOnClickListener(v -> {
            BaseApp.get().hideKeyboard(getActivity());
            String temp = Objects.requireNonNull(moneyEditText.getText()).toString();
            // An empty field or a lone point is parsed as 0.00 and is rejected by the check below,
            // just like any non-positive amount.
            temp = TextUtils.isEmpty(temp) || temp.equals(".") ? "0.00" : temp;
            double money = Double.parseDouble(temp);
            // Only a positive amount reaches make(); the clamp to 200 is done by the watcher, not
            // here.
            if (money <= 0) {
                ToastHelp.get().show("请输入红包金额");
                return;
            }
            make();
        });

    }

    private void make() {

    }
}
