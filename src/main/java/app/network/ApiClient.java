/*
 * Sends HTTP POST requests to the app's API server and returns the response body as a string;
 * bodies are JSON, or multipart form data carrying an image or a file. Every URL comes from
 * buildUrl, which prefers a domain saved in shared preferences; a 404 status or an unknown-host
 * failure removes that domain, so later calls fall back to the built-in base. Each request also
 * carries device and app parameters the caller did not supply, plus token and language headers.
 * Responses go through isErrorResponse, which may open a full-screen activity for some error codes
 * and turns those responses into an empty string, while exceptions yield null. File uploads report
 * read and write progress through ProgressListener, the write side via ProgressEntity.
 */
package app.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.model.UserSession;
import app.model.CallPermitManager;

import app.util2.AppVersion;
import app.util2.Logger;

import device.DeviceIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.garlero.ui.activity.EmergencyMaintenanceActivity;
import jp.garlero.ui.activity.PenaltyActivity;
import jp.garlero.util.app.CustomApplication;

import text.StringUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import media.MediaType;

public class ApiClient {

    public ApiClient() {
    }

    /**
     * Callbacks for file uploads: onReadProgress and onReadComplete come from the file-read phase
     * of postWithFile, onWriteProgress from ProgressEntity while the body is sent, and onComplete
     * after the server responds; progress values are capped at 0.99, so only the completion
     * callbacks mark the end.
     */
    public static interface ProgressListener {
        void onReadProgress(double progress);
        void onReadComplete();
        void onWriteProgress(double progress);
        void onComplete();
    }

    /**
     * A new UserSession is asked on each call, and null becomes an empty string so the token
     * header always has a value.
     */
    private static String getAuthToken() {
        String token = new UserSession().getUserToken();
        return token == null ? "" : token;
    }

    private static String buildUrl(String path) {
        StringBuilder url = new StringBuilder();
        // SharedPreferencesからapi_domainを取得する
        SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        // The domain is read anew on every call, so removal by clearApiDomain affects the very
        // next request.
        String apiDomain = pref.getString("api_domain", null);
        if (apiDomain != null) {
            url.append("https://")
               .append(apiDomain)
               .append("/api/");
        } else {
            url.append("https://app-api.example/api/");
        }

        url.append("0.1")
           .append("/")
           .append(path);

        return url.toString();
    }

    /**
     * The same value is sent as the X-Language header on every request.
     */
    private static String getLanguage() {
        return "ja_JP";
    }

    /**
     * Encodes the bitmap as PNG at quality 100 in memory and sends it as multipart part "file"
     * named image.png, followed by the text parameters; returns the body, "" when isErrorResponse
     * handled it, or null when any exception occurs.
     */
    public static String postWithBitmap(String path, ArrayList<NameValuePair> params,
            Bitmap bitmap, Context context) {
        String url = buildUrl(path);
        try {
            HttpPost request = new HttpPost(url);
            DefaultHttpClient client = new DefaultHttpClient();
            HttpEntity entity;
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            builder.setCharset(Charset.forName("UTF-8"));

            // Bitmapをbyte[]に変換
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // A null bitmap throws here, and the outer catch then makes the method return null.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, buf);

            // アップロードファイルをセット
            builder.addBinaryBody("file", buf.toByteArray(), ContentType.create("image/png"),
                    "image.png");

            // Each text part gets this content type with a UTF-8 charset, so non-ASCII values are
            // sent as UTF-8 bytes.
            ContentType plain = ContentType.create("application/json", "UTF-8");

            // The caller's pairs are copied into a new list, so the defaults added below never
            // change the caller's list; paramList holds only names, so the checks below compare
            // names and not values.
            ArrayList<NameValuePair> upParams = new ArrayList<NameValuePair>();
            ArrayList<String> paramList = new ArrayList<String>();
            if (params != null)
                upParams.addAll(params);

            for (NameValuePair param : upParams) {
                paramList.add(param.getName());
            }

            // テキストパラメータをセット
            if (!paramList.contains("app_version")) {
                // Each default is added only when the caller did not send that name, so a caller
                // value wins; passing os_version, for example, keeps it and the device release is
                // not added.
                upParams.add(new BasicNameValuePair("app_version", AppVersion
                        .getVersionName(CustomApplication.appContext)));
            }
            if (!paramList.contains("project_id")) {
                upParams.add(new BasicNameValuePair("project_id", "1"));
            }
            if (!paramList.contains("os_type")) {
                upParams.add(new BasicNameValuePair("os_type", "2"));
            }
            if (!paramList.contains("os_version")) {
                upParams.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
            }
            if (!paramList.contains("device_name")) {
                upParams.add(new BasicNameValuePair("device_name", Build.MODEL));
            }
            if (!paramList.contains("android_id")) {
                upParams.add(new BasicNameValuePair("android_id", DeviceIdentifier
                        .getAndroidId(CustomApplication.appContext)));
            }

            // An exception for one pair is ignored, so that pair is dropped and the remaining
            // pairs are still added.
            for (NameValuePair pair : upParams) {
                try {
                    builder.addTextBody(pair.getName(), pair.getValue(), plain);
                } catch (Exception e) {
                }
            }

            entity = builder.build();

            request.setEntity(entity);
            request.setHeader("X-LiveAppToken", getAuthToken());
            request.setHeader("X-Language", getLanguage());
            HttpResponse response = client.execute(request);

            // A 404 clears the stored domain so the next buildUrl uses the default base; the body
            // of this 404 response is still read and returned below.
            if (response.getStatusLine() != null) {
                if (response.getStatusLine().getStatusCode() == 404) {
                    clearApiDomain();
                }
            }

            String resStr = EntityUtils.toString(response.getEntity(), "UTF-8");

            // "" tells the caller that isErrorResponse handled the response, whereas null means
            // the request itself failed.
            if (isErrorResponse(resStr)) {
                return "";
            }

            return resStr;

        } catch (Exception e) {
            // Only an unknown host clears the domain; other failures such as timeouts leave it
            // stored.
            if (e instanceof UnknownHostException) {
                clearApiDomain();
            }

            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the whole file into memory while a main-thread timer reports read progress, then
     * builds the multipart body and wraps it in ProgressEntity to report write progress. The file
     * part is added only when both contentType and contentFileName are non-null; otherwise the
     * file is still read but only text parameters are sent.
     */
    public static String postWithFile(String path, List<NameValuePair> params,
            String filename, ContentType contentType, String contentFileName, Context context,
            final ProgressListener progressListener) {
        String url = buildUrl(path);
        try {
            HttpPost request = new HttpPost(url);
            DefaultHttpClient client = new DefaultHttpClient();
            HttpEntity entity;
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            builder.setCharset(Charset.forName("UTF-8"));

            byte buffer[] = new byte[1024];
            FileInputStream fis = new FileInputStream(filename);
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final double totalSize = fis.available();

            // The handler posts to the main looper, so read-progress callbacks run on the main
            // thread; the runnable reposts itself every 100 ms, stopping when the listener is
            // null, when a callback throws (after logging), or when removed after the read loop.
            final Handler handler = new Handler(Looper.getMainLooper());
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (progressListener == null) return;

                        // Example: 512 bytes copied of a 2048-byte total gives 0.25; the cap keeps
                        // the report at 0.99 even when the ratio reaches or passes 1.
                        double p = ((double)bos.size()) / totalSize;
                        p = Math.min(0.99, p);
                        progressListener.onReadProgress(p);
                    } catch (Exception e) {
                        Logger.logException(e);
                        return;
                    }

                    handler.postDelayed(this, 100);
                }
            };
            handler.postDelayed(r, 100);

            int read;
            // The file is copied in 1 KB chunks until read returns no more bytes.
            while ((read = fis.read(buffer)) > 0)
                bos.write(buffer, 0, read);

            // Pending read-progress callbacks are cancelled first; onReadComplete is then called
            // directly on the calling thread, not through the handler.
            handler.removeCallbacks(r);

            if (progressListener != null) progressListener.onReadComplete();
            bos.close();
            fis.close();

            // ByteArrayOutputStream keeps its data after close, so the full file content is still
            // available here.
            byte[] bytes = bos.toByteArray();

            if (contentType != null && contentFileName != null) {
                builder.addBinaryBody("file", bytes, contentType, contentFileName);
            }

            ContentType plain = ContentType.create("application/json", "UTF-8");

            ArrayList<NameValuePair> upParams = new ArrayList<NameValuePair>();
            ArrayList<String> paramList = new ArrayList<String>();
            if (params != null)
                upParams.addAll(params);

            for (NameValuePair param : upParams) {
                paramList.add(param.getName());
            }

            // テキストパラメータをセット
            if (!paramList.contains("app_version")) {
                upParams.add(new BasicNameValuePair("app_version", AppVersion
                        .getVersionName(CustomApplication.appContext)));
            }
            if (!paramList.contains("project_id")) {
                upParams.add(new BasicNameValuePair("project_id", "1"));
            }
            if (!paramList.contains("os_type")) {
                upParams.add(new BasicNameValuePair("os_type", "2"));
            }
            if (!paramList.contains("os_version")) {
                upParams.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
            }
            if (!paramList.contains("device_name")) {
                upParams.add(new BasicNameValuePair("device_name", Build.MODEL));
            }
            if (!paramList.contains("android_id")) {
                upParams.add(new BasicNameValuePair("android_id", DeviceIdentifier
                        .getAndroidId(CustomApplication.appContext)));
            }

            for (NameValuePair pair : upParams) {
                try {
                    builder.addTextBody(pair.getName(), pair.getValue(), plain);
                } catch (Exception e) {
                }
            }

            entity = builder.build();

            // The length given is the file size only, but the written body also includes part
            // headers and text fields, so progress reaches 1 before the end; with a 1000-byte
            // file, 1000 written bytes already report the capped 0.99.
            ProgressEntity protoEntity = new ProgressEntity(entity, bytes.length, progressListener);

            request.setEntity(protoEntity);
            request.setHeader("X-LiveAppToken", getAuthToken());
            request.setHeader("X-Language", getLanguage());
            HttpResponse response = client.execute(request);

            if (response.getStatusLine() != null) {
                if (response.getStatusLine().getStatusCode() == 404) {
                    clearApiDomain();
                }
            }
            // onComplete runs after the response arrives, before its body is read, whatever the
            // status code; it is not called when an exception is thrown.
            if (progressListener != null) progressListener.onComplete();

            String resStr = EntityUtils.toString(response.getEntity(), "UTF-8");

            if (isErrorResponse(resStr)) {
                return "";
            }

            return resStr;

        } catch (Exception e) {
            if (e instanceof UnknownHostException) {
                clearApiDomain();
            }

            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the content type and file name from the media type; a null uploadMediaType throws
     * here, outside the try block of postWithFile.
     */
    public static String postWithUpload(String path, ArrayList<NameValuePair> params,
            String filename, MediaType uploadMediaType, Context context, ProgressListener listener) {
        return ApiClient.postWithFile(path, params, filename,
                uploadMediaType.getContentType(),
                uploadMediaType.getFileName(),
                context, listener);
    }

    /**
     * apply() writes to disk in the background but updates the in-memory preferences at once, so
     * the next buildUrl no longer sees the domain.
     */
    private static void clearApiDomain() {
        SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("postme_pref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("api_domain");
        editor.apply();
    }

    /**
     * Forwards to postForm with no timeout, so only the default connection settings apply.
     */
    public static String post(String path, List<NameValuePair> nameValuePairs, Context context) {
        return ApiClient.postForm(path, nameValuePairs, null, null);
    }

    /**
     * Converts the pairs into a flat JSON object; a repeated name keeps its last value because put
     * overwrites, and a pair that throws is skipped alone.
     */
    public static String postForm(String path, List<NameValuePair> nameValuePairs,
            Context context, Integer timeout) {
        JSONObject json = new JSONObject();
        if (nameValuePairs != null) {
        	for (NameValuePair pair : nameValuePairs) {
        		try {
        			json.put(pair.getName(), pair.getValue());
        		} catch (Exception e) {

        		}
        	}
        }
        return ApiClient.postJsonWithTimeout(path, json, timeout);
    }

    /**
     * Unlike postForm, one try wraps the whole loop, so an exception stops adding the remaining
     * entries and the partial object is still sent.
     */
    public static String postMap(String path, Map<String, String> values) {
        JSONObject json = new JSONObject();
        try {
        	if (values != null) {
        		for (Map.Entry<String, String> entry : values.entrySet()) {
        			json.put(entry.getKey(), entry.getValue());
        		}
        	}
        } catch (Exception e) {

        }
        return ApiClient.postJson(path, json);
    }

    public static String postJson(String path, JSONObject json) {
        return ApiClient.postJsonWithTimeout(path, json, null);
    }

    /**
     * The timeout, in milliseconds, is applied only to establishing the connection through
     * HttpConnectionParams.
     */
    public static String postJsonWithTimeout(String path, JSONObject json, Integer timeout) {
        String url = buildUrl(path);
        try {
            HttpPost request = new HttpPost(url);
            DefaultHttpClient client = new DefaultHttpClient();

            if (timeout != null) {
                // sets the connection timeout
                HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
            }

            // The caller's JSONObject is changed in place, so after the call it also holds the
            // defaults and ab_test_groups.
            if (json == null) json = new JSONObject();

            if (!json.has("app_version"))
                json.put("app_version", AppVersion.getVersionName(CustomApplication.appContext));
            if (!json.has("project_id"))
                json.put("project_id", "1");
            if (!json.has("os_type"))
                json.put("os_type", "2");
            if (!json.has("os_version"))
                json.put("os_version", Build.VERSION.RELEASE);
            if (!json.has("device_name"))
                json.put("device_name", Build.MODEL);
            if (!json.has("android_id"))
                json.put("android_id", DeviceIdentifier.getAndroidId(CustomApplication.appContext));
            // ab_test_groups is always written and replaces any caller value, unlike the defaults
            // above.
            json.put("ab_test_groups", CustomApplication.getAbTestKeys());

            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            request.setEntity(se);

            request.setHeader("Accept", "application/json");
            request.setHeader("Content-Type", "application/json");
            request.setHeader("X-LiveAppToken", getAuthToken());
            request.setHeader("X-Language", getLanguage());
            HttpResponse response = client.execute(request);

            if (response.getStatusLine() != null) {
                if (response.getStatusLine().getStatusCode() == 404) {
                    clearApiDomain();
                }
            }

            String resStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (isErrorResponse(resStr)) {
                return "";
            }
            return resStr;
        } catch (Exception e) {
            if (e instanceof UnknownHostException) {
                clearApiDomain();
            }
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when the response is a handled error: an empty body, unparsable JSON, a
     * missing "result", result true or an unmatched code all return false, so the caller gets the
     * body unchanged. For the two codes in the first branch, a matching response starts the
     * penalty screen once and later ones return true; for the code in the second branch, only the
     * response that starts the screen returns true.
     */
    private static boolean isErrorResponse(String strResult) {
        try {
            if (StringUtils.isEmpty(strResult)) {
                return false;
            }
            JSONObject json_data = new JSONObject(strResult);
            // getBoolean throws when "result" is missing or not a boolean, and the catch then
            // returns false.
            Boolean result = json_data.getBoolean("result");
            if (result == true) return false;

            // An absent error_code stays 0, which matches neither branch below.
            int errorId = 0;
            if (json_data.has("error_code")) {
                errorId = json_data.getInt("error_code");
            }

            if (errorId == 41001 || errorId == 41003) {
                // Locking the application context makes each flag check-and-set atomic across
                // concurrent requests, so only the first matching response starts the activity;
                // when a call id is present nothing is started and the body is returned.
                synchronized (CustomApplication.appContext) {
                    if (CallPermitManager.getInstance().hasCallId()) {
                        return false;
                    }

                    if (CustomApplication.isStarUpdateEnabled()) {
                        return true;
                    }

                    CustomApplication.setStarUpdateEnabled(true);

                    Intent intent = new Intent(CustomApplication.appContext, PenaltyActivity.class);
                    // NEW_TASK is needed to start an activity from the application context, and
                    // CLEAR_TASK removes the screens already in the task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("INTENT_PARAM_ERROR_ID", errorId);
                    CustomApplication.appContext.startActivity(intent);

                    return true;
                }
            }

            if (errorId == 41021) {
                synchronized (CustomApplication.appContext) {
                    if (CallPermitManager.getInstance().hasCallId()) {
                        return false;
                    }

                    // Once the flag is set, later responses with this code return false, so their
                    // bodies reach the caller instead of "".
                    if (CustomApplication.isCallEnabled()) {
                        return false;
                    }

                    Intent intent = EmergencyMaintenanceActivity.Companion.createIntent(
                            CustomApplication.appContext,
                            json_data);
                    // When no intent can be built from the response, no screen is started, the
                    // flag stays unset and the body is returned.
                    if (intent == null) {
                        return false;
                    }

                    CustomApplication.setCallEnabled(true);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    CustomApplication.appContext.startActivity(intent);
                    return true;
                }
            }

            return false;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Wraps another entity and forwards every method to it unchanged except writeTo, which inserts
     * a counting stream so each array write reports the fraction sent; getContentLength still
     * reports the wrapped entity's full size.
     */
    static class ProgressEntity implements HttpEntity {

        private HttpEntity next;
        private int length;
        private ProgressListener listener;
        private int bytesWritten = 0;

        class ProgressOutputStream extends FilterOutputStream {

            public ProgressOutputStream(OutputStream output) {
                super(output);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {

                // The count grows before the bytes are forwarded, so each report includes the
                // write in progress.
                bytesWritten += length;
                double progress = 0;
                // A zero length would divide by zero, so progress stays 0 then; with length 4000
                // and 1000 bytes written, 0.25 is reported.
                if (ProgressEntity.this.length != 0) {
                    progress = (double) bytesWritten / ProgressEntity.this.length;
                }
                if (listener != null) {
                    listener.onWriteProgress(Math.min(progress, 0.99));
                }

                super.write(buffer, offset, length);

            }
        }

        public ProgressEntity(HttpEntity entity, int length, ProgressListener pl) {
            this.next = entity;
            this.length = length;
            this.listener = pl;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // The wrapped entity writes through a new counting stream each time, so all bytes it
            // writes with array writes pass through the counter above.
            next.writeTo(new ProgressOutputStream(out));
        }

        @Override
        public void consumeContent() throws IOException {
            next.consumeContent();
        }

        @Override
        public InputStream getContent() throws IOException {
            return next.getContent();
        }

        @Override
        public Header getContentEncoding() {
            return next.getContentEncoding();
        }

        @Override
        public long getContentLength() {
            return next.getContentLength();
        }

        @Override
        public Header getContentType() {
            return next.getContentType();
        }

        @Override
        public boolean isChunked() {
            return next.isChunked();
        }

        @Override
        public boolean isRepeatable() {
            return next.isRepeatable();
        }

        @Override
        public boolean isStreaming() {
            return next.isStreaming();
        }
    }
}
