/*
 * Mutable record for one row of the ringtone table. RingtoneDao.insert copies title, uri, path and
 * type into the name, uri, filepath and ringtone_type columns, and getRingtones builds one
 * instance per row, also setting id from _id.
 */
package com.selbeto.randtone.data;

import android.media.RingtoneManager;

/**
 * One row of the ringtone table. description and dateAdded are not stored by RingtoneDao, and
 * toString leaves out id, description and dateAdded.
 */
public class RingtoneInfo {
    /**
     * Left at 0 on objects passed to insert, since SQLite autoincrements _id; the value read back
     * by getRingtones is what RingtoneDao.remove expects.
     */
    private int id = 0;

    /**
     * Stored in the name column, which is declared not null.
     */
    private String title = "";
    private String uri = "";
    private String path = "";
    /**
     * Artist and duration are neither written nor read by RingtoneDao.
     */
    private String artist = "";
    private long duration = 0;
    /**
     * Defaults to TYPE_RINGTONE (1), so a RingtoneInfo inserted without setType is stored as type
     * 1, not the column default of 0.
     */
    private int type = RingtoneManager.TYPE_RINGTONE;

    private String description = "";
    private long dateAdded = 0;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * RingtoneDao queries compare this against ringtone_type as String.valueOf(type), so
     * isRecorded and getRingtones match only rows with exactly this value.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        // Example: title A, uri u, path p and type 1 give "title:A,uri:u,path:p,type:1".
        StringBuilder sb = new StringBuilder();
        sb.append("title:").append(title).append(",");
        sb.append("uri:").append(uri).append(",");
        sb.append("path:").append(path).append(",");
        sb.append("type:").append(type);
        return sb.toString();
    }
}
