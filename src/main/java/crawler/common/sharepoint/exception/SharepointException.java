package crawler.common.sharepoint.exception;

/**
 * Base of the connector's checked SharePoint errors; SharepointClient.getDocument declares it.
 */
public class SharepointException extends Exception
{
    /**
     * Checked, so every call path must declare or handle it.
     */
    public SharepointException(String msg)
    {
        super(msg);
    }

    public SharepointException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
