/*
 * A checked SharepointException that BaseService.waitForResponse throws when a call's cause chain
 * holds an HTTP 503.
 */
package crawler.common.sharepoint.exception;

/**
 * HTTP 503; listed as retryable by Retryer.newRetryerBuilder.
 */
public class SharepointServiceUnavailableException extends SharepointException
{
    public SharepointServiceUnavailableException(String msg)
    {
        super(msg);
    }

    public SharepointServiceUnavailableException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
