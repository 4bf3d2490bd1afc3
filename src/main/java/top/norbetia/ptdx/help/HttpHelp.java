/*
 * Builds and sends xUtils HTTP requests to a fixed base URL with a shared set of common
 * parameters, and encrypts each text parameter with AesHelp's server key. A request is built in
 * steps on the single instance: ready creates it and adds the common parameters, add appends more,
 * and get or post sends it. The reply is decrypted and its JSON nulls become empty strings.
 * JsonUtil then splits it into an error text or a data part, which goes to the HttpListener.
 * getFile downloads a URL to a File outside this pipeline.
 */
package top.norbetia.ptdx.help;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import top.norbetia.ptdx.base.FileListener;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.util.JsonUtil;

/**
 * Description : Http网络访问
 */
@SuppressWarnings("all")
public class HttpHelp {

    private static volatile HttpHelp instance = null;

    /**
     * A JSON null value (after ":", "," or "["), not the letters "null" inside a text.
     */
    private static final String NULL_VALUE = "(?<=[:,\\[])\\s*null(?=\\s*[,}\\]])";

    /**
     * Common parameters that ready adds to every request. setDeviceId and setToken write into this
     * map, so their values appear from the next ready call on.
     */
    private HashMap<String, String> hashMap;
    private boolean isDebug;
    /**
     * The request being built, shared by ready, add, get and post. ready must run first or add
     * throws a NullPointerException. A new ready call replaces any request not yet sent.
     */
    private RequestParams requestParams;
    private String url;
    /**
     * Log text holding the URL and the plaintext parameter values. It is printed only when isDebug
     * is set.
     */
    private String params;

    public static HttpHelp get() {
        if (instance == null) {
            //同步锁
            synchronized (HttpHelp.class) {
                if (instance == null) {
                    instance = new HttpHelp();
                }
            }
        }
        return instance;
    }

    public void init(String url, HashMap<String, String> hashMap, boolean isDebug) {
        this.url = url;
        this.hashMap = hashMap;
        this.isDebug = isDebug;
    }

    public HttpHelp ready(String model, String function) {
        // The path is base + model + "/" + function + "/". For example, base "api/", model "user"
        // and function "login" give "api/user/login/".
        requestParams = new RequestParams(url + model + "/" + function + "/");
        params = url + model + "/" + function + "/";
        if (null != hashMap) {
            for (Map.Entry<?, ?> entry : hashMap.entrySet()) {
                String key = entry.getKey().toString();
                String value = hashMap.get(key);
                // Values are encrypted and keys stay plain. An empty or null value is sent as "".
                String encryptValue = AesHelp.get().encrypt(value, false);
                requestParams.addBodyParameter(key, encryptValue);
                params += "&" + key + "=" + value;
            }
        }
        return this;
    }

    public HttpHelp add(String key, String value) {
        String encryptValue = AesHelp.get().encrypt(value, false);
        requestParams.addBodyParameter(key, encryptValue);
        params += "&" + key + "=" + value;
        return this;
    }

    public HttpHelp add(String key, File file) {
        // Switches the body to multipart so the file goes as its own part. Files are not encrypted
        // and show as FILE in the log.
        requestParams.setMultipart(true);
        requestParams.addBodyParameter(key, file);
        params += "&" + key + "=FILE";
        return this;
    }

    public void get(final HttpListener httpListener) {
        if (isDebug) {
            LoggerHelp.get().show("HttpGetParams -> " + params);
        }
        x.http().get(requestParams, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                String decryptResult = AesHelp.get().decrypt(result, false);
                // For example, {"a":null,"b":[null]} becomes {"a":"","b":[""]}, while a text such
                // as "nullable" is left as it is.
                decryptResult = decryptResult.replaceAll(NULL_VALUE, "\"\"");
                if (isDebug) {
                    LoggerHelp.get().show("HttpGetResult -> " + decryptResult);
                }
                // A non-empty error wins over any data. Empty data also counts as a failure and is
                // reported with a fixed message, so onSuccess only ever receives non-empty data.
                String error = JsonUtil.getError(decryptResult);
                if (!TextUtils.isEmpty(error)) {
                    if (null != httpListener) {
                        httpListener.onFailure(error);
                    }
                    return;
                }
                String data = JsonUtil.getData(decryptResult);
                if (TextUtils.isEmpty(data)) {
                    if (null != httpListener) {
                        httpListener.onFailure("数据错误！");
                    }
                    return;
                }
                if (null != httpListener) {
                    httpListener.onSuccess(data);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (null != httpListener) {
                    // Network and server errors pass only the throwable's message, which can be
                    // null.
                    httpListener.onFailure(throwable.getMessage());
                }
            }

            // Cancel and finish are ignored, so a cancelled request calls neither listener method.
            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }

        });
    }

    /**
     * Same pipeline and reply handling as get, but sent as a POST.
     */
    public void post(final HttpListener httpListener) {
        if (isDebug) {
            LoggerHelp.get().show("HttpPostParams -> " + params);
        }
        x.http().post(requestParams, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                String decryptResult = AesHelp.get().decrypt(result, false);
                decryptResult = decryptResult.replaceAll(NULL_VALUE, "\"\"");
                if (isDebug) {
                    LoggerHelp.get().show("HttpPostResult -> " + decryptResult);
                }
                String error = JsonUtil.getError(decryptResult);
                if (!TextUtils.isEmpty(error)) {
                    if (null != httpListener) {
                        httpListener.onFailure(error);
                    }
                    return;
                }
                String data = JsonUtil.getData(decryptResult);
                if (TextUtils.isEmpty(data)) {
                    if (null != httpListener) {
                        httpListener.onFailure("数据错误！");
                    }
                    return;
                }
                if (null != httpListener) {
                    httpListener.onSuccess(data);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (null != httpListener) {
                    httpListener.onFailure(throwable.getMessage());
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }

        });
    }

    /**
     * Uses its own RequestParams, so the shared request and common parameters stay untouched.
     * Nothing is encrypted or decrypted, and fileListener must not be null.
     */
    public void getFile(String url, final FileListener fileListener) {
        RequestParams requestParams = new RequestParams(url);
        x.http().get(requestParams, new Callback.CommonCallback<File>() {

            @Override
            public void onSuccess(File result) {

                fileListener.onSuccess(result);

            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                fileListener.onFailure(throwable.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }

        });
    }

    /**
     * Needs init with a non-null map. The value is stored plain and is encrypted only when ready
     * adds it.
     */
    public void setDeviceId(String deviceId) {
        hashMap.put("device_id", deviceId);
    }

    public void setToken(String token) {
        hashMap.put("token", token);
    }

}
