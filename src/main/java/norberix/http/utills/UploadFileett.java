/*
 * A mutable bean describing an uploaded file kept at a temporary path. Each field is filled by the
 * code that records the upload, and nothing here derives one field from another.
 */
package norberix.http.utills;

/**
 * 上传文件信息
 */
public class UploadFileett {
    private String tmpPath;
    /**
     * The size is a long, so files over 2 GB fit.
     */
    private long fileSize;
    private String fileType;
    private String suffix;

    public String getTmpPath() {
        return tmpPath;
    }

    public void setTmpPath(String tmpPath) {
        this.tmpPath = tmpPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
