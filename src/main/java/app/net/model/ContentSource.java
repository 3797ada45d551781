/*
 * Contract for a media source giving a download task, metadata and a listener.
 */
package app.net.model;

public interface ContentSource extends Cloneable {
    void setListener(SourceListener listener);

    MediaDownloadTask getInfo();

    MediaMeta getMeta();
}
