package crawler.common.sharepoint.exception;

/**
 * A failed HTTP request or SOAP call; Retryer retries it, and the fetcher turns one caused by a
 * SharepointNotFoundException (or a missing z:row) into a deletion.
 */
public class SharepointHttpException extends SharepointException
{
    /**
     * waitForResponse also throws this for statuses other than 404, 500 and 503.
     */
    public SharepointHttpException(String msg)
    {
        super(msg);
    }

    public SharepointHttpException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
