package unnamed;

import java.io.InputStream;

/**
 * Synchronously loads a resource and reads up to two text values from it
 * by feeding {@link StreamParser} with this object as the event sink.
 *
 * <p>The load happens on a {@link ResourceRequest} submitted to the shared
 * {@link ConnectionManager}, and the caller thread blocks on a
 * {@link Semaphore} until the request completes (or fails). On success
 * the captured values are exposed through {@link #firstValue} and
 * {@link #secondValue}; on failure the captured exception is rethrown to
 * the caller.</p>
 *
 * <p>The event sink accepts only the following tag ids and rejects every
 * other one with error 45555:</p>
 * <ul>
 *   <li>17 - sets the {@code headerSeen} flag while the tag is open.</li>
 *   <li>50 - closes a field whose text payload is stored as
 *       {@link #firstValue}.</li>
 *   <li>51 - closes a field whose text payload is stored as
 *       {@link #secondValue}.</li>
 * </ul>
 */
public final class StreamLoader implements Listener, DownloadListener {

    /** First text payload captured; exposed via a public field. */
    public String firstValue;
    /** Second text payload captured; exposed via a public field. */
    public String secondValue;

    /** Released on request completion (success or failure). */
    private Semaphore sync = new Semaphore(0);
    /** Set while the id-17 tag is open. */
    private boolean headerSeen;
    /** Text payload staged for assignment at the next field-close. */
    private String pendingValue;
    /** Exception captured by the download callback, or {@code null} if the load succeeded. */
    private volatile Exception error;

    /**
     * Synchronously downloads {@code url} and parses the response, blocking
     * the caller until the operation completes.
     *
     * <p>The caller is expected to read {@link #firstValue} and
     * {@link #secondValue} after this method returns normally.</p>
     *
     * @param url the address to fetch
     * @throws Exception if the download or parsing failed; the captured
     *                   exception is propagated
     */
    public final void load(String url) throws Exception {
        ResourceRequest req = new ResourceRequest(url, this, null, 5, null);
        // Cleared before the request is queued so a failure from an earlier load on this instance
        // is not rethrown for this one.
        error = null;
        req.setCacheEnabled(true);
        req.setContentType(2);

        ConnectionManager cm = (ConnectionManager) ObjectCache.get(1);
        cm.enqueue(req);

        // Block the caller until onComplete or onFailure releases the semaphore.
        sync.acquire();

        // Only onFailure sets the error; a successful parse leaves it null, so reaching here with
        // null means both fields hold the parsed values.
        if (error != null) {
            throw error;
        }
    }

    /**
     * Called when the download has finished. Drives a {@link StreamParser}
     * run over {@code data} with {@code this} as the event sink.
     */
    public final void onComplete(final ResourceRequest req, final InputStream data, final long size) {
        try {
            // Reset before parsing so values from an earlier load never survive into this result;
            // a field absent from the payload stays null.
            firstValue = null;
            secondValue = null;
            pendingValue = null;

            StreamParser parser = new StreamParser(new TagTable());
            parser.parse(data, null, this);

            // Released only after parse returns, so load never wakes before the fields are final.
            // If parse throws, the catch releases through onFailure instead, giving exactly one
            // release per completion.
            sync.release();
        } catch (Exception e) {
            // Partial values are dropped so a failed load never exposes half-parsed fields.
            firstValue = null;
            secondValue = null;
            onFailure(req, e);
        }
    }

    /**
     * Called when the download fails. Stores the exception and releases the
     * semaphore so {@link #load} can throw.
     */
    public final void onFailure(final ResourceRequest req, final Exception e) {
        error = e;
        sync.release();
    }

    /**
     * Parser callback fired when a tag is opened.
     *
     * @param id  semantic tag id
     * @param tag attribute bag associated with the tag
     */
    public final void itemChanged(final int id, final StringPairList tag) {
        switch (id) {
            case 17:
                headerSeen = true;
                break;
            case 50:
            case 51:
                // Ids 50 and 51 are valid only inside an open id-17 tag. The exception leaves
                // parse and reaches the catch in onComplete, which ends the load with this error.
                if (!headerSeen) {
                    throw new ErrorCodeException(45555);
                }
                break;
            default:
                throw new ErrorCodeException(45555);
        }
    }

    /**
     * Parser callback delivering the text payload for the most recently
     * opened text field.
     */
    public final void textChanged(final String text) {
        pendingValue = text;
    }

    /** Closes a field or the id-17 tag, flushing the pending text payload. */
    public final void indexChanged(final int id) {
        switch (id) {
            case 17:
                headerSeen = false;
                break;
            case 50:
                firstValue = pendingValue;
                break;
            case 51:
                secondValue = pendingValue;
                break;
            default:
                throw new ErrorCodeException(45555);
        }
        // Cleared after every close, so a field that closes without text yields null instead of
        // the previous field's text. An unknown id throws before this line.
        pendingValue = null;
    }
}
