package unnamed;

public interface ResponseHandler {
    void onResponse(int code, String message, ConfigList configs);

    void onError(String message);

    void onStatus(int code, String message);
}
