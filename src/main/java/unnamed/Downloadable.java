package unnamed;

/**
 * Marks a request that runs on its own worker thread and fetches a resource (NetworkRequest,
 * FileDownloader). Nothing is called through it.
 */
public interface Downloadable
{
}
