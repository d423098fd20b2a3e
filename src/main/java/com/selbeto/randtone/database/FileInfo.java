package com.selbeto.randtone.database;

/**
 * Holder for one media entry. Strings start empty and duration at 0; type stays null until
 * setType, so isDirectory is false until then.
 */
public class FileInfo {
    private String uri = "";
    private String title = "";
    private String filePath = "";
    private String artist = "";
    private long duration = 0L;

    private FileType type;

    public long getDuration() {
        return duration;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUri() {
        return uri;
    }

    public boolean isDirectory() {
        return type == FileType.DIRECTORY;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(FileType type) {
        this.type = type;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public enum FileType {
        FILE,DIRECTORY
    }
}
