// Stand-in for the MNScanner library's scan screen. The camera is a device this machine lacks, so the QR code is
// read from a picture: the user taps one of the image files found under the external storage, or types a path. The
// picture is decoded with zxing core (MultiFormatReader over an RGBLuminanceSource, HybridBinarizer) and the outcome
// goes to MNScanManager's callback.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.model.MNScanConfig;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ScanActivity extends Activity {

    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");
    private static final int MAX_SIDE = 2048;

    private final List<String> imagePaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the hint text and scan colour of the config are read here; the library's other scan
        // settings have no effect in this stub.
        MNScanConfig config = (MNScanConfig) getIntent().getSerializableExtra(MNScanManager.EXTRA_CONFIG);

        collect(Environment.getExternalStorageDirectory());
        List<String> labels = new ArrayList<>();
        for (String path : imagePaths) {
            labels.add(new File(path).getName());
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView hintTextView = new TextView(this);
        if (config != null && config.getScanHintText() != null) {
            hintTextView.setText(config.getScanHintText());
        }
        if (config != null && !TextUtils.isEmpty(config.getScanColor())) {
            hintTextView.setTextColor(Color.parseColor(config.getScanColor()));
        }
        layout.addView(hintTextView);
        final EditText pathEditText = new EditText(this);
        pathEditText.setHint("图片路径");
        layout.addView(pathEditText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button decodeButton = new Button(this);
        decodeButton.setText("识别");
        decodeButton.setOnClickListener(v -> decode(pathEditText.getText().toString().trim()));
        layout.addView(decodeButton);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, view, position, id) -> decode(imagePaths.get(position)));
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        MNScanManager.deliver(MNScanManager.RESULT_CANCEL, new Intent());
        super.onBackPressed();
    }

    private void collect(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                collect(file);
            } else if (IMAGE_TYPES.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) {
                imagePaths.add(file.getAbsolutePath());
            }
        }
    }

    private void decode(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            finishWith(MNScanManager.RESULT_FAIL, MNScanManager.INTENT_KEY_RESULT_ERROR, "图片无法读取");
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        String text;
        try {
            text = new MultiFormatReader().decode(binaryBitmap, hints).getText();
        } catch (NotFoundException e) {
            // Some saved code images (the code alone, a logo in its centre) are found only when read as a pure code.
            hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
            try {
                text = new MultiFormatReader().decode(binaryBitmap, hints).getText();
            } catch (NotFoundException notFound) {
                finishWith(MNScanManager.RESULT_FAIL, MNScanManager.INTENT_KEY_RESULT_ERROR, "未发现二维码");
                return;
            }
        }
        finishWith(MNScanManager.RESULT_SUCCESS, MNScanManager.INTENT_KEY_RESULT_SUCCESS, text);
    }

    private void finishWith(int resultCode, String key, String value) {
        Intent data = new Intent();
        data.putExtra(key, value);
        finish();
        MNScanManager.deliver(resultCode, data);
    }

}
