package foundation.network.wrapper;

/**
 * Receives a finished request, on the main thread. The api's reply is null when the server could
 * not be reached or did not answer with JSON.
 */
public interface HttpApiResponse {
    void OnHttpResponse(HttpApi api);
}
