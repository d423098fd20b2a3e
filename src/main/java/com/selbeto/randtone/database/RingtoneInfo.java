package com.selbeto.randtone.database;

/**
 * One row of the ringtone table. description and dateAdded are not stored by RingtoneDao, and
 * toString leaves out id, description and dateAdded.
 */
public class RingtoneInfo {
    private int id = 0;

    private String name = "";
    private String uri = "";
    private String filePath = "";
    /**
     * Defaults to 1, so a RingtoneInfo inserted without setRingtoneType is stored as type 1, not
     * the column default of 0.
     */
    private int ringtoneType = 1;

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

    public String getFilePath() {
        return filePath;
    }

    public int getRingtoneType() {
        return ringtoneType;
    }

    public String getUri() {
        return uri;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setRingtoneType(int ringtoneType) {
        this.ringtoneType = ringtoneType;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("name:").append(name).append(",");
        sb.append("uri:").append(uri).append(",");
        sb.append("filePath:").append(filePath).append(",");
        sb.append("ringtoneType:").append(ringtoneType);
        return sb.toString();
    }
}
