package tw.com.valnevel.util.net;

import java.io.File;

/**
 * The progress listener of upload files.
 */
public interface UploadProgressListener {
    
    /**
     * Notify that a chunk of the current file was written; size is the chunk
     * length and total the bytes written so far.
     */
    void onUploadProgress(File file, int size, long total);
}
