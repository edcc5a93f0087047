/*
 * Adds a shared retry policy to a caller's guava-retrying RetryerBuilder: the wait strategy from
 * SharepointConstants, a cap on total attempts, a predicate that picks which exceptions are
 * retried, and a listener that logs failed attempts and late successes. The caller supplies the
 * builder and the attempt count, then builds and runs the retryer itself; only the static logger
 * is shared.
 */
package crawler.common.sharepoint.retryer;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;

import crawler.common.sharepoint.exception.SharepointHttpException;
import crawler.common.sharepoint.exception.SharepointIOException;
import crawler.common.sharepoint.exception.SharepointInternalServerErrorException;
import crawler.common.sharepoint.exception.SharepointServiceUnavailableException;
import crawler.common.sharepoint.util.SharepointConstants;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Retryer
{

	private static final Logger LOG = LoggerFactory.getLogger(Retryer.class);

	public static <S> RetryerBuilder<S> newRetryerBuilder(final RetryerBuilder<S> builder, final int retryAttempts)
	{
		// stopAfterAttempt counts the first call, so retryAttempts of 3 means one call plus at
		// most two retries.
		RetryerBuilder<S> result = builder.withWaitStrategy(SharepointConstants.SHAREPOINT_WAIT_STRATEGY)
				.withStopStrategy(StopStrategies.stopAfterAttempt(retryAttempts))
				.retryIfException(thr -> {
					// Check the wrapped cause when the exception is an ExecutionException
					Throwable thrToCheck = thr;
					// Only one level is unwrapped; an ExecutionException nested inside another one
					// is matched as ExecutionException and is not retried.
					if (thr instanceof ExecutionException)
						thrToCheck = thr.getCause();

					final boolean retry = thrToCheck instanceof IOException || thrToCheck instanceof SharepointHttpException
							|| thrToCheck instanceof SharepointInternalServerErrorException
							|| thrToCheck instanceof SharepointServiceUnavailableException
							|| thrToCheck instanceof NullPointerException || thrToCheck instanceof SharepointIOException;
					LOG.info("Encountered exception of {}. Retryable? {}", thrToCheck.getClass(), retry);
					// If exception is not worth retrying, return false
					return retry;
				}).withRetryListener(new RetryListener() {
					@Override
					public <V> void onRetry(final Attempt<V> attempt)
					{
						// SLF4J logs the throwable passed after the three placeholders as the
						// exception, with its stack trace.
						if (attempt.hasException())
							LOG.info("Exception on retry {}/{}, wait time so far {} ms", attempt.getAttemptNumber(), retryAttempts,
									attempt.getDelaySinceFirstAttempt(), attempt.getExceptionCause());
						else
						{
							// Success on the first attempt is not logged, so only recoveries after
							// a retry show up.
							if (attempt.hasResult() && attempt.getAttemptNumber() > 1)
								LOG.info("Retryer successful result on retry {}/{}, total wait time {} ms", attempt.getAttemptNumber(),
										retryAttempts, attempt.getDelaySinceFirstAttempt());
						}
					}
				});
		return result;
	}

}
