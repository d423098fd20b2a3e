/*
 * Mutable holder for one audio entry; RingtoneDao.parseFile creates one per matched MediaStore
 * row, fills uri, name, path, artist and duration, then marks it FILE.
 */
package com.selbeto.randtone.data;

/**
 * Holder for one media entry. Strings start empty and duration at 0; type stays null until
 * setType, so isFolder is false until then.
 */
public class FileInfo {
    private String uri = "";
    private String name = "";
    private String path = "";
    private String artist = "";
    /**
     * Milliseconds when filled by parseFile, which widens an int column read into this long.
     */
    private long duration = 0L;

    private FileType type;

    public long getDuration() {
        return duration;
    }

    public String getArtist() {
        return artist;
    }

    public String getName() {
        return name;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public String getUri() {
        return uri;
    }

    public boolean isFolder() {
        return type == FileType.DIRECTORY;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(FileType type) {
        this.type = type;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * parseFile assigns FILE; DIRECTORY is the only value for which isFolder returns true.
     */
    public enum FileType {
        FILE,DIRECTORY
    }
}
