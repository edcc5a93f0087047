/*
 * SharepointException subtype for I/O failures, with an optional cause; Retryer treats it as
 * retryable.
 */
package crawler.common.sharepoint.exception;

public class SharepointIOException extends SharepointException
{
    public SharepointIOException(String msg)
    {
        super(msg);
    }

    public SharepointIOException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
