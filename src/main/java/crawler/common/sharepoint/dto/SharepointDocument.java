package crawler.common.sharepoint.dto;

import java.io.InputStream;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;

/**
 * Content of a SharePoint document. The {@link SharepointDocument#inputStreamCallable} is wrapped as a
 * {@link Callable} so the stream is only opened when it is requested.
 */
public class SharepointDocument
{
    private Callable<InputStream> inputStreamCallable;

    private long contentLength;

    private String contentType;

    /**
     * The callable is stored, not called, so nothing is read until the stream is requested.
     */
    public SharepointDocument(Callable<InputStream> inputStream, long contentLength, String contentType)
    {
        this.inputStreamCallable = inputStream;
        this.contentLength = contentLength;
        this.contentType = contentType;
    }

    public long getContentLength()
    {
        return contentLength;
    }

    public Callable<InputStream> getInputStreamCallable()
    {
        return inputStreamCallable;
    }

    public String getContentType()
    {
        return contentType;
    }

    /**
     * Opens a new stream on every call and closes it before returning, so each call reads the
     * content again; the whole content is held in memory, and any failure of the callable
     * propagates.
     */
    public byte[] getBytes() throws Exception
    {
        try (InputStream is = inputStreamCallable.call())
        {
            return IOUtils.toByteArray(is);
        }
    }
}
