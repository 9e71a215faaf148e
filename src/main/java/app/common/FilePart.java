/*
 * Immutable description of one file in a multipart upload. HttpUtil.httpPostMultipart writes name
 * as the form field, the file's own name as filename, and contentType as the part's Content-Type.
 */
package app.common;

import java.io.File;

/**
 * multipart 上传中的一个文件: 文件, 表单字段名, 内容类型
 */
public class FilePart {
    private final File file;
    private final String name;
    private final String contentType;

    public FilePart(File file, String name, String contentType) {
        this.file = file;
        this.name = name;
        this.contentType = contentType;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }
}
