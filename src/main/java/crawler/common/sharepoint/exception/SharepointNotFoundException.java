package crawler.common.sharepoint.exception;

/**
 * HTTP 404: the item no longer exists. Not retried, and not a SharepointHttpException, so the
 * fetcher's cause-chain check sees it when it is thrown directly.
 */
public class SharepointNotFoundException extends SharepointException
{
    /**
     * Thrown by waitForResponse for HTTP 404 only, with the original exception as the cause.
     */
    public SharepointNotFoundException(String msg)
    {
        super(msg);
    }

    public SharepointNotFoundException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
