/*
 * Downloads one media file over HTTP on a background thread and reports percent progress and a
 * final success flag to a DownloadListener on the main thread. doInBackground opens the
 * connection, then picks between MediaStore and a plain file path using the privateStorage flag
 * and MediaPathHelper.isScopedStorage. Both branches hand the response stream to copyStream, which
 * publishes progress and stops on cancellation. Each branch first writes under a ".tmp" name and
 * gives the file its final name only after the copy finishes. Any exception is logged and turned
 * into a false result.
 */
package app.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import jp.garlero.util.app.CustomApplication;

import app.util.MediaPathHelper;

import app.util2.Logger;

import media.MediaType;

/**
 * メディアファイルのダウンロード開始タスク
 */

public class MediaDownloadTask extends AsyncTask<String, Integer, Boolean> {

    /**
     * 対応するメッセージID
     */
    private long messageId=-1;

    /**
     * ダウンロードURL
     */
    private String url=null;

    /**
     * メッセージタイプ
     */
    private MediaType messageType=null;

    /**
     * 保存先がプライベートストレージならtrue
     */
    private boolean privateStorage=false;

    /**
     * ファイル名
     */
    private String fileName=null;

    /**
     * リスナオブジェクト
     */
    private DownloadListener listener=null;

    /**
     * コンストラクタ
     * @param url ダウンロード元のURL
     * @param messageType メッセージタイプ
     * @param messageId メッセージID
     * @param privateStorage 保存先をプライベートストレージにするならtrue
     * @param listener リスナオブジェクト
     */
    public MediaDownloadTask(String url, MediaType messageType, long messageId, boolean privateStorage, DownloadListener listener){
        this.messageId=messageId;
        this.url=url;
        this.messageType=messageType;
        // The name depends only on the message type and id, and it also serves as the MediaStore
        // display name in both branches.
        this.fileName=MediaPathHelper.Companion.buildFileName(messageType, messageId);
        this.privateStorage=privateStorage;
        this.listener=listener;
    }

    @Override
    protected Boolean doInBackground(String... params){
        try{
            // The url comes from the constructor; the String params given to execute are not used.
            HttpURLConnection con=(HttpURLConnection)new URL(url).openConnection();
            con.setRequestMethod("GET");
            con.addRequestProperty("Accept-Language", Locale.getDefault().toString());
            con.addRequestProperty("User-Agent", "Android");
            con.connect();
            // This is the response's Content-Length, used as the denominator for the progress
            // percentage.
            int length=con.getContentLength();
            InputStream is=con.getInputStream();
            // This is equivalent to !privateStorage && isScopedStorage(): only public downloads on
            // scoped storage go through MediaStore. Private downloads, and public ones without
            // scoped storage, are written to a file path.
            if(!(privateStorage || !MediaPathHelper.Companion.isScopedStorage())){
                MediaPathHelper.companion fs=MediaPathHelper.Companion;
                ContentValues contentValues=new ContentValues();
                // The entry is created as name.tmp with IS_PENDING set to 1, so it stays marked as
                // in progress until the update below renames it and clears the flag.
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName+".tmp");
                contentValues.put(MediaStore.Images.Media.DATE_MODIFIED, (new Date()).getTime()/1000);
                // Sound messages are inserted without a MIME type value.
                if(messageType!=MediaType.SOUND_MESSAGE){
                    contentValues.put(MediaStore.Images.Media.MIME_TYPE, messageType.getContentType().getMimeType());
                }
                contentValues.put(MediaStore.Video.Media.IS_PENDING, 1);
                ContentResolver contentResolver=CustomApplication.appContext.getContentResolver();
                Uri collection=fs.getContentUri(messageType);
                // If the media type has no collection, the task fails before any entry is
                // inserted.
                if(collection==null){
                    return false;
                }
                Uri finalUri=contentResolver.insert(collection, contentValues);
                OutputStream fos=contentResolver.openOutputStream(finalUri);
                // copyStream returns false only when the task was cancelled; I/O errors throw and
                // reach the catch below.
                if(!copyStream(is, fos, length)){
                    return false;
                }
                // Clearing first means the update changes only the display name, dropping the .tmp
                // suffix, and the pending flag.
                contentValues.clear();
                contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
                contentResolver.update(finalUri, contentValues, null, null);
            }else{
                MediaPathHelper.companion fs=MediaPathHelper.Companion;
                // This is the same name as the fileName field, rebuilt into a local variable that
                // shadows it.
                String fileName=fs.buildFileName(messageType, messageId);
                String path;
                if(privateStorage){
                    path=fs.getPermanentFilePath(fileName);
                }else{
                    path=fs.getMediaFilePath(messageType, fileName);
                }
                // The download goes to path.tmp. A leftover temp file from an earlier run is
                // removed first, and if it cannot be deleted the task fails.
                File oldFile=new File(path+".tmp");
                if(oldFile.exists()&&!oldFile.delete()){
                    return false;
                }
                // This creates any missing parent directories. Problems here surface as an
                // exception when FileOutputStream opens the file.
                oldFile.getParentFile().mkdirs();
                oldFile.createNewFile();
                OutputStream fos=new FileOutputStream(oldFile);
                boolean success=copyStream(is, fos, length);
                if(!success){
                    return false;
                }
                // The rename happens only after a complete copy, so the final path never holds a
                // partially written file. A failed rename fails the task.
                if(!oldFile.renameTo(new File(path))){
                    return false;
                }
                // Public images and movies written by this branch are registered with MediaStore
                // by their absolute path in the DATA column. Private files and sound messages are
                // not registered.
                if(!privateStorage && messageType !=MediaType.SOUND_MESSAGE){
                    ContentValues values=new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, (this.fileName));
                    values.put(MediaStore.Files.FileColumns.DATA, path);
                    values.put(MediaStore.Images.Media.DATE_MODIFIED, (new Date()).getTime()/1000);
                    values.put(MediaStore.Images.Media.MIME_TYPE, this.messageType.getContentType().getMimeType());
                    ContentResolver contentResolver=CustomApplication.appContext.getContentResolver();
                    Uri uri=null;
                    if(messageType ==MediaType.IMAGE_MESSAGE){
                        uri=contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }else if(messageType ==MediaType.MOVIE_MESSAGE){
                        uri=contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    Logger.logMessage(uri.getPath());

                }
            }
            return true;
        }catch(Exception e){
            Logger.logException(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result){
        // A cancelled task does not report completion to the listener.
        if(!isCancelled()){
            listener.onFinished(result);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values){
        // values[0] is the percentage published by copyStream.
        listener.onProgress(values[0]);
    }

    /**
     * Copies in 1024-byte chunks, checking for cancellation before each write and closing dest on
     * both exits. Progress is bytesRead*100/length, computed with a long bytesRead. For example,
     * after three full chunks of a 10240-byte body it publishes 3072*100/10240 = 30. Returns false
     * only on cancellation.
     */
    protected boolean copyStream(InputStream src, OutputStream dest, int length) throws IOException{
        long bytesRead=0;
        byte[] buffer=new byte[1024];
        int read;
        while((read=src.read(buffer))>0){
            if(isCancelled()){
                dest.close();
                return false;
            }
            bytesRead+=read;
            publishProgress((int)(bytesRead*100/length));
            dest.write(buffer, 0, read);
        }
        dest.close();
        return true;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

    /**
     * リスナインターフェース
     */
    public interface DownloadListener{

        /**
         * ダウンロードが進捗した時に呼び出される
         * @param progress 進捗パーセント
         */
        public abstract void onProgress(int progress);

        /**
         * ダウンロードが終了した時に呼び出される
         * このメソッドはメインスレッドで起動されるため重い処理を書くと描画が遅延する
         * @param success ダウンロードに成功すればtrue
         */
        public abstract void onFinished(Boolean success);

    }
}
