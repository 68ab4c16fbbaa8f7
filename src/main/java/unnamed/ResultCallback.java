package unnamed;

public interface ResultCallback{

    void onResult(final Result result, final boolean b);

    void onError(final Exception ex);
}
