/*
 * Asynchronous JAX-WS handler that stores one service response or its failure, and lets a caller
 * block until it arrives or servicesTimeout milliseconds pass.
 */
package crawler.common.sharepoint.wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.ws.AsyncHandler;
import javax.xml.ws.Response;

public class SharepointResponseWrapper<T> implements AsyncHandler<T> {
    private static final String OMITTED_ERROR_MESSAGE = "org.apache.cxf.interceptor.Fault: Could not send Message";
    private CountDownLatch countDownLatch = new CountDownLatch(1);
    private SharepointPropertiesWrapper sharepointPropertiesWrapper;
    public T response;
    public List<Exception> exceptions = new ArrayList<>();
    public AtomicBoolean done = new AtomicBoolean(false);


    public SharepointResponseWrapper(SharepointPropertiesWrapper sharepointPropertiesWrapper) {
        this.sharepointPropertiesWrapper = sharepointPropertiesWrapper;
    }


    @Override
    public void handleResponse(Response<T> res) {
        // Only the first callback counts; later calls return without touching response, exceptions
        // or the latch.
        if (this.done.get()) {
            return;
        }
        try {
            this.response = res.get();
            this.done.set(true);
            countDownLatch.countDown();
        } catch (InterruptedException | ExecutionException e) {
            // The failure is recorded in place of the response, but the latch still counts down so
            // the waiter wakes and can inspect exceptions.
            exceptions.add(e);
            this.done.set(true);
            countDownLatch.countDown();
        }
    }

    /**
     * Returns false on timeout, leaving response null and exceptions empty unless the callback
     * arrives later.
     */
    public boolean waitForResponse() throws InterruptedException {
        return countDownLatch.await(sharepointPropertiesWrapper.servicesTimeout, TimeUnit.MILLISECONDS);
    }
}
