/*
 * Composes and publishes a post made of text, up to nine images or one mp4 video with a cover
 * frame, an optional shared link, a location and a visibility choice. initData sets defaults and
 * the image grid, initEven wires dragging, picking, location and visibility, and onActivityResult
 * folds picker and screen results into mainArrayList or the video fields. Publishing is a chain of
 * callbacks: add sends the text and settings through DynamicModel.add, and its success starts
 * updateImage, which uploads images one at a time from the list front, or updateVideo followed by
 * updateVideoI for the video and its cover. The grid list holds image paths plus a trailing "add"
 * placeholder that addImageAdd and removeImageAdd keep in place; add and the upload loop depend on
 * that placeholder being stripped first.
 */
package top.norbetia.ptdx.activity.dynamic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.im.android.api.JMessageClient;

import com.dmcbig.mediapicker.entity.Media;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.DynamicImgListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseConstant;
import top.norbetia.ptdx.base.CountDown;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;
import top.norbetia.ptdx.help.FileHelp;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.help.MediaHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.DynamicModel;
import top.norbetia.ptdx.util.TimeUtil;

public class AddActivity extends BaseActivity {

    private Toolbar mainToolbar;
    private AppCompatImageView toolbarImageView;
    private AppCompatEditText contentEditText;
    private RecyclerView mainRecyclerView;
    private RelativeLayout videoRelativeLayout, urlRelativeLayout;
    private AppCompatImageView videoImageView;
    private AppCompatTextView videoTextView, urlTextView;
    private AppCompatTextView linkTextView, addressTextView, powerTextView;
    private DynamicImgListAdapter mainAdapter;
    /**
     * Image paths in grid order, plus at most one "add" placeholder entry kept at the end while
     * fewer than nine entries are present.
     */
    private ArrayList<String> mainArrayList;
    private ItemTouchHelper itemTouchHelper;
    private ProgressDialog progressDialog;
    /**
     * videoFile is the picked mp4; imageFile is the cover frame saved from it by handlerVideo and
     * uploaded by updateVideoI.
     */
    private File imageFile, videoFile;
    /**
     * pos is -1 when the next album pick should append images, otherwise the grid index that a
     * single pick will replace.
     */
    private int videoLength, pos;
    /**
     * dynamicId comes back from DynamicModel.add and keys every later upload; videoId comes back
     * from uploadVideo and keys the cover upload; from is always "add" in this class.
     */
    private String dynamicId, videoId, link, power, from;
    private String address;
    private boolean isVideo;

    @Override
    public void initView() {
        setContentView(R.layout.activity_dynamic_add);
        mainToolbar = findViewById(R.id.mainToolbar);
        toolbarImageView = findViewById(R.id.toolbarImageView);
        contentEditText = findViewById(R.id.contentEditText);
        mainRecyclerView = findViewById(R.id.mainRecyclerView);
        videoRelativeLayout = findViewById(R.id.videoRelativeLayout);
        videoImageView = findViewById(R.id.videoImageView);
        videoTextView = findViewById(R.id.videoTextView);
        urlRelativeLayout = findViewById(R.id.urlRelativeLayout);
        urlTextView = findViewById(R.id.urlTextView);
        linkTextView = findViewById(R.id.linkTextView);
        addressTextView = findViewById(R.id.addressTextView);
        powerTextView = findViewById(R.id.powerTextView);
    }

    @Override
    public void initData() {
        setToolbar(mainToolbar, "发表动态");
        observeKeyborad(findViewById(R.id.mainLinearLayout));
        toolbarImageView.setImageResource(R.drawable.ic_input_send);
        link = getIntent().getStringExtra("content");
        // A shared link arrives as "link|title|url" style text: for "link|A|B" the text between
        // the first and last bar, "A", goes to urlTextView and the text after the last bar, "B",
        // to linkTextView, and the image grid is hidden.
        if (!TextUtils.isEmpty(link) && link.contains("link|")) {
            mainRecyclerView.setVisibility(View.GONE);
            urlTextView.setText(link.substring(link.indexOf("|") + 1, link.lastIndexOf("|")));
            linkTextView.setText(link.substring(link.lastIndexOf("|") + 1));
        } else {
            urlRelativeLayout.setVisibility(View.GONE);
        }
        mainArrayList = new ArrayList<>();
        mainAdapter = new DynamicImgListAdapter(mainArrayList);
        BaseApp.get().setRecyclerView(getActivity(), mainRecyclerView, mainAdapter);
        // Four columns, so the nine-item limit fills just over two rows.
        mainRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        videoRelativeLayout.setVisibility(View.GONE);
        power = "all";
        from = "add";
        itemTouchHelper = null;
        progressDialog = null;
        videoFile = null;
        imageFile = null;
        isVideo = false;
        dynamicId = "";
        videoLength = 0;
        // Seeds the grid with only the placeholder, so an empty post has mainArrayList size 1,
        // which add() checks for.
        addImageAdd();
        address = "";
        videoId = "";
        pos = -1;
    }

    @Override
    public void initEven() {
        toolbarImageView.setOnClickListener(v -> add());
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Items may be dragged in any direction; swipe flags are 0, so onSwiped is never
                // reached.
                int drag = ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN;
                return makeMovementFlags(drag, 0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                final int from = viewHolder.getAdapterPosition();
                final int to = target.getAdapterPosition();
                // Swapping one step at a time moves the dragged item and shifts the others by one;
                // dragging from 0 to 2 on [a, b, c] gives [b, c, a].
                if (from < to) {
                    for (int i = from; i < to; i++) {
                        Collections.swap(mainArrayList, i, i + 1);
                    }
                } else {
                    for (int i = from; i > to; i--) {
                        Collections.swap(mainArrayList, i, i - 1);
                    }
                }
                mainAdapter.notifyItemMoved(from, to);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // A drag can leave the placeholder in the middle of the grid; removing it and
                // re-adding puts it back at the end.
                removeImageAdd();
                addImageAdd();
            }
        });
        itemTouchHelper.attachToRecyclerView(mainRecyclerView);
        mainAdapter.setOnItemClickListener(new DynamicImgListAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position, String model) {
                // The placeholder opens the picker allowing nine selections in append mode;
                // duplicates and the list merge are handled in handlerImage.
                if (model.equals("add")) {
                    pos = -1;
                    ActivityManager.get().startImageVideoPicker(getActivity(), 9, BaseConstant.CODE_ALBUM);
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("您的操作")
                            .setMessage("图片已经存在，请操作")
                            .setPositiveButton("更换", (dialog, which) -> {
                                // Remember which tile to replace, and limit the picker to one item
                                // so onActivityResult takes the replacement path.
                                pos = position;
                                ActivityManager.get().startImageVideoPicker(getActivity(), 1, BaseConstant.CODE_ALBUM);
                            })
                            .setNegativeButton("删除", (dialog, which) -> {
                                mainArrayList.remove(position);
                                // Re-adds the placeholder, which was absent if the grid had been
                                // full at nine images.
                                addImageAdd();
                            })
                            .show();
                }
            }

            @Override
            public void onLongClick(int position, DynamicImgListAdapter.ViewHolder holder, String model) {
                BaseApp.get().setVibrator();
            }
        });
        videoImageView.setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                .setTitle("您的操作")
                .setMessage("视频已经存在，请操作")
                .setPositiveButton("更换", (dialog, which) -> {
                    pos = -1;
                    ActivityManager.get().startImageVideoPicker(getActivity(), 1, BaseConstant.CODE_ALBUM);
                })
                .setNegativeButton("删除", (dialog, which) -> {
                    // Deleting the video drops back to an empty image grid with only the
                    // placeholder; add() then sees videoFile as null.
                    pos = -1;
                    videoFile = null;
                    mainArrayList.clear();
                    addImageAdd();
                    mainAdapter.notifyDataSetChanged();
                    mainRecyclerView.setVisibility(View.VISIBLE);
                    videoRelativeLayout.setVisibility(View.GONE);
                })
                .show());
        addressTextView.setOnClickListener(v -> {
            // The location screen is opened only while GPS is on; otherwise the dialog offers to
            // turn it on, and the user must tap again afterwards.
            if (BaseApp.get().isOpenGPS()) {
                Intent intent = new Intent(getActivity(), AddressActivity.class);
                intent.putExtra("content", address);
                ActivityManager.get().start(getActivity(), intent, BaseConstant.CODE_ADDRESS);
            } else {
                DialogHelp.get().query(getActivity(), "是否继续？", "需要您打开GPS才能使用位置", (dialog, which) -> BaseApp.get().openGPS(), null);
            }
        });
        powerTextView.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), PowerActivity.class);
            intent.putExtra("content", power);
            ActivityManager.get().start(getActivity(), intent, BaseConstant.CODE_POWER);
        });
    }

    @Override
    public void onReturn() {
        // Leaving asks for confirmation first, since the draft is not kept.
        DialogHelp.get().confrimYourChoice(getActivity(), "放弃发动态？", (dialog, which) -> AddActivity.super.onReturn(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled screens and results without data change nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case BaseConstant.CODE_ALBUM:
                isVideo = false;
                String path = "";
                ArrayList<Media> mediaArrayList = data.getParcelableArrayListExtra("select_result");
                // The first picked file with an mp4 suffix wins; any other picks in the same
                // result are ignored, so a post holds either a video or images, never both.
                for (int i = 0; i < Objects.requireNonNull(mediaArrayList).size(); i++) {
                    if (FileHelp.get().getSuffix(mediaArrayList.get(i).path).equals("mp4")) {
                        path = mediaArrayList.get(i).path;
                        isVideo = true;
                        break;
                    }
                }
                // Video mode hides and clears the image list and leaves append mode, so no image
                // upload runs for this post.
                if (isVideo) {
                    mainRecyclerView.setVisibility(View.GONE);
                    videoRelativeLayout.setVisibility(View.VISIBLE);
                    mainAdapter.notifyDataSetChanged();
                    mainArrayList.clear();
                    pos = -1;
                    handlerVideo(path);
                } else {
                    mainRecyclerView.setVisibility(View.VISIBLE);
                    videoRelativeLayout.setVisibility(View.GONE);
                    // Picking images discards any previous video and its cover, which routes add()
                    // away from the video upload.
                    videoFile = null;
                    imageFile = null;
                    if (pos == -1) {
                        List<String> list = new ArrayList<>();
                        for (int i = 0; i < mediaArrayList.size(); i++) {
                            list.add(mediaArrayList.get(i).path);
                        }
                        handlerImage(list);
                    } else {
                        // Replacement mode uses only the first pick; if that path is already in
                        // the grid the toast is shown and the list stays unchanged.
                        String picturePath = mediaArrayList.get(0).path;
                        for (int i = 0; i < mainArrayList.size(); i++) {
                            if (mainArrayList.get(i).equals(picturePath)) {
                                ToastHelp.get().show("图片已存在");
                                return;
                            }
                        }
                        mainArrayList.set(pos, picturePath);
                        mainAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case BaseConstant.CODE_ADDRESS:
                address = data.getStringExtra("content");
                // An empty address restores the default label, colour and icon; otherwise the
                // address is shown in the accent style.
                if (TextUtils.isEmpty(address)) {
                    addressTextView.setText("所在位置");
                    addressTextView.setTextColor(BaseApp.get().getColors(R.color.textTwo));
                    addressTextView.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.ic_dynamic_address), null, null, null);
                } else {
                    addressTextView.setText(address);
                    addressTextView.setTextColor(BaseApp.get().getColors(R.color.accent));
                    addressTextView.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.ic_dynamic_address_accent), null, null, null);
                }
                break;
            case BaseConstant.CODE_POWER:
                power = data.getStringExtra("content");
                // Only "all" and "mine" relabel the view; any other value is still stored in power
                // and sent with the post.
                if (Objects.requireNonNull(power).equals("all")) {
                    powerTextView.setText("所有人可见");
                }
                if (power.equals("mine")) {
                    powerTextView.setText("仅自己可见");
                }
                break;
        }
    }

    private void add() {
        BaseApp.get().hideKeyboard(getActivity());
        String content = Objects.requireNonNull(contentEditText.getText()).toString();
        // The link text is prefixed with a bar separator, so "link|A|B" and "hi" become
        // "link|A|B|hi".
        if (!TextUtils.isEmpty(link) && link.contains("link|")) {
            content = link + "|" + content;
        }
        // Size 1 means only the placeholder is left, so a post with no text, no images and no
        // video is refused before any request.
        if (TextUtils.isEmpty(content) && mainArrayList.size() == 1 && videoFile == null) {
            ToastHelp.get().show("文字图片视频至少选一样哦~");
            return;
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setTitle("处理中...");
        progressDialog.show();
        // Latitude and longitude are taken from BaseApp's current location and sent as strings
        // alongside the address, visibility and origin.
        DynamicModel.get().add(content, address, BaseApp.get().getBdLocation().getLatitude() + "", BaseApp.get().getBdLocation().getLongitude() + "", power, from, new HttpListener() {
            @Override
            public void onSuccess(String data) {
                // The placeholder is stripped before the upload decision so the loop in
                // updateImage only ever sees real file paths.
                removeImageAdd();
                dynamicId = data;
                // Images are uploaded when the grid is showing and holds any path; the video route
                // needs both the video and its cover file; anything else is a text-only post.
                if (mainRecyclerView.getVisibility() == View.VISIBLE && mainArrayList.size() != 0) {
                    removeImageAdd();
                    updateImage();
                } else if (videoRelativeLayout.getVisibility() == View.VISIBLE && videoFile != null && imageFile != null) {
                    updateVideo();
                } else {
                    // A text-only post closes after a CountDown of 1000 and 1000 finishes, with
                    // the progress dialog shown until then.
                    new CountDown(1000, 1000) {
                        @Override
                        public void onFinish() {
                            super.onFinish();
                            progressDialog.cancel();
                            BaseApp.get().setRefreshAll();
                            ToastHelp.get().show("发表成功");
                            ActivityManager.get().finish(getActivity());
                        }
                    }.start();
                }
            }

            @Override
            public void onFailure(String msg) {
                ToastHelp.get().show(msg);
                progressDialog.cancel();
                // On failure the placeholder is put back so the user can edit and send again.
                addImageAdd();
            }
        });
    }

    /**
     * Uploads the list front and recurses until the list is empty; with three images the title
     * shows 3, then 2, then 1 remaining, and the fourth call reports success and closes.
     */
    private void updateImage() {
        // Without a post id there is nothing to attach images to, so the screen closes.
        if (TextUtils.isEmpty(dynamicId)) {
            ToastHelp.get().show("图片为空");
            ActivityManager.get().finish(getActivity());
            return;
        }
        if (mainArrayList.size() == 0) {
            BaseApp.get().setRefreshAll();
            ToastHelp.get().show("发表成功");
            ActivityManager.get().finish(getActivity());
            return;
        }
        progressDialog.setTitle("剩余" + mainArrayList.size() + "张图片");
        DynamicModel.get().uploadImage(dynamicId, new File(mainArrayList.get(0)), new HttpListener() {
            @Override
            public void onSuccess(String data) {
                // Each successful upload waits for a CountDown of 2000 and 1000 to finish before
                // dropping the uploaded path and starting the next one.
                new CountDown(2000, 1000) {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        mainArrayList.remove(0);
                        updateImage();
                    }
                }.start();
            }

            @Override
            public void onFailure(String msg) {
                // A failed image stops the loop; the screen still closes and a feed refresh is
                // still requested for what was already sent.
                progressDialog.cancel();
                ToastHelp.get().show(msg);
                BaseApp.get().setRefreshAll();
                ActivityManager.get().finish(getActivity());
            }
        });
    }

    private void updateVideo() {
        progressDialog.setTitle("正在上传视频...");
        // The duration from handlerVideo is sent as text; the returned id is required by
        // updateVideoI to attach the cover.
        DynamicModel.get().uploadVideo(dynamicId, videoFile, videoLength + "", new HttpListener() {
            @Override
            public void onSuccess(String data) {
                videoId = data;
                updateVideoI();
            }

            @Override
            public void onFailure(String msg) {
                progressDialog.cancel();
                ToastHelp.get().show(msg);
                BaseApp.get().setRefreshAll();
                ActivityManager.get().finish(getActivity());
            }
        });
    }

    /**
     * Final step of the video route; success and failure both close the screen and request a feed
     * refresh.
     */
    private void updateVideoI() {
        DynamicModel.get().uploadVideoI(videoId, imageFile, new HttpListener() {
            @Override
            public void onSuccess(String data) {
                progressDialog.cancel();
                BaseApp.get().setRefreshAll();
                ToastHelp.get().show("发表成功");
                ActivityManager.get().finish(getActivity());
            }

            @Override
            public void onFailure(String msg) {
                progressDialog.cancel();
                ToastHelp.get().show(msg);
                BaseApp.get().setRefreshAll();
                ActivityManager.get().finish(getActivity());
            }
        });
    }

    /**
     * Keeps exactly one placeholder at the end, and none once nine entries are present: eight
     * images give nine entries, nine give nine.
     */
    private void addImageAdd() {
        removeImageAdd();
        if (mainArrayList.size() < 9) {
            mainArrayList.add("add");
        }
        mainAdapter.notifyDataSetChanged();
    }

    private void removeImageAdd() {
        for (int i = 0; i < mainArrayList.size(); i++) {
            if (mainArrayList.get(i).equals("add")) {
                mainArrayList.remove(i);
                // Stepping back after a removal stops the element shifted into index i from being
                // skipped.
                i--;
            }
        }
        mainAdapter.notifyDataSetChanged();
    }

    private void handlerVideo(String path) {
        videoFile = new File(path);
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(videoFile.getPath());
        // Takes a frame chosen by the retriever as the cover, saves it under a timestamp name and
        // shows it rounded in videoImageView.
        Bitmap bitmap = media.getFrameAtTime();
        imageFile = FileHelp.get().createImage(TimeUtil.getStamp() + "", bitmap);
        videoLength = MediaHelp.get().getDuration(videoFile.getPath());
        String length;
        // The label pads single digits: a length of 7 shows "00:07" and 25 shows "00:25".
        if (videoLength >= 10) {
            length = "00:" + videoLength;
        } else {
            length = "00:0" + videoLength;
        }
        videoTextView.setText(length);
        ImageHelp.get().displayRadius(bitmap, videoImageView);
    }

    private void handlerImage(List<String> list) {
        // Exactly nine picks replace the whole grid and leave no placeholder, since the grid is
        // then full.
        if (list.size() == 9) {
            mainArrayList.clear();
            mainArrayList.addAll(list);
            mainAdapter.notifyDataSetChanged();
            return;
        }
        // Otherwise picks already in the grid are dropped, then the rest are appended: existing
        // [a, b] with picks [b, c] becomes [a, b, c] plus the placeholder.
        removeImageAdd();
        for (int j = 0; j < mainArrayList.size(); j++) {
            for (int k = 0; k < list.size(); k++) {
                if (list.get(k).equals(mainArrayList.get(j))) {
                    list.remove(k);
                    k--;
                }
            }
        }
        mainArrayList.addAll(list);
        addImageAdd();
        mainAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // Type "1" shows the event text, and both dialog buttons log out.
        if (event.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", event.getBean().getLogContent(),
                    (dialog, which) -> logout(),
                    (dialog, which) -> logout());
        } else if (event.getType().equals("4") && event.getBean() != null) {
            // Type "4" carries "groupId|member" text; "42|someone" adds member "someone" to group
            // 42 through JMessageClient without a callback.
            String content = event.getBean().getLogContent();
            long groupId = Long.parseLong(content.substring(0, content.indexOf("|")));
            content = content.substring(content.indexOf("|") + 1);
            List<String> list = new ArrayList<>();
            list.add(content);
            JMessageClient.addGroupMembers(groupId, list, null);
        }
    }

}
