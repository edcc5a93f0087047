/*
 * A checked SharepointException that BaseService.waitForResponse throws for HTTP 500 and for SOAP
 * faults.
 */
package crawler.common.sharepoint.exception;

/**
 * HTTP 500; listed as retryable by Retryer.newRetryerBuilder.
 */
public class SharepointInternalServerErrorException extends SharepointException
{
    public SharepointInternalServerErrorException(String msg)
    {
        super(msg);
    }

    public SharepointInternalServerErrorException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
