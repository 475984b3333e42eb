/*
 * Holds one file's name, path, signed flag, signing time, signature text and hash for the
 * signed-file history. Values are stored as given, with no checks, and are read only through the
 * getters.
 */
package cn.com.brivotia.mobilecert.model.entity;

/**
 * One signed file, as a row of the "file" table in SqlFileStore.
 */
public class FileRecord {

    private int id;
    private String fileName;
    private String filePath;
    private boolean signed;
    private String signTime;
    private String signText;
    private String fileHash;

    /**
     * Any of the strings may be null, since nothing here checks or converts them; signTime stays
     * text rather than being parsed.
     */
    public FileRecord(int id, String fileName, String filePath, boolean signed, String signTime, String signText, String fileHash) {
        this.id = id;
        this.fileName = fileName;
        this.filePath = filePath;
        this.signed = signed;
        this.signTime = signTime;
        this.signText = signText;
        this.fileHash = fileHash;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isSigned() {
        return signed;
    }

    public String getSignTime() {
        return signTime;
    }

    public String getSignText() {
        return signText;
    }

    public String getFileHash() {
        return fileHash;
    }
}
