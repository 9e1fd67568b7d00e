package tw.com.valnevel.util.net;

/**
 * When uploading the input stream several problems, the stream will be closed,
 * but the input stream will continue to read the file record data.
 *
 */
public class UploadStreamFailException extends Exception {

    /**
     * Thrown after the record file got the whole stream but the network send failed.
     */
    public UploadStreamFailException() {
        super("The record stream upload fail, but write to file success.");
    }

}
