package io.melbetro.chat.service.utils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Sends the requests to the Matrix server with the access token of the caller. The timeout of each
 * request bounds the whole exchange, the body of the answer included.
 */
public final class HTTPHelper {

  private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

  private HTTPHelper() {
  }

  /**
   * @return the body of a 2xx answer
   * @throws MatrixException for any other status, with the status and the body
   *           of the answer
   */
  public static String sendHttpGetRequest(String url,
                                          String accessToken,
                                          Duration timeout) throws IOException, InterruptedException, MatrixException {
    HttpResponse<String> response = sendBoundedGetRequest(url, accessToken, timeout);
    if (response.statusCode() / 100 != 2) {
      throw new MatrixException("GET " + url + " answered " + response.statusCode() + ": " + response.body());
    }
    return response.body();
  }

  public static HttpResponse<String> sendBoundedGetRequest(String url,
                                                           String accessToken,
                                                           Duration timeout) throws IOException, InterruptedException {
    return send(request(url, accessToken).GET().build(), timeout);
  }

  public static HttpResponse<String> sendBoundedPostRequest(String url,
                                                            String accessToken,
                                                            String body,
                                                            Duration timeout) throws IOException, InterruptedException {
    return sendWithBody("POST", url, accessToken, body, timeout);
  }

  public static HttpResponse<String> sendBoundedPutRequest(String url,
                                                           String accessToken,
                                                           String body,
                                                           Duration timeout) throws IOException, InterruptedException {
    return sendWithBody("PUT", url, accessToken, body, timeout);
  }

  private static HttpResponse<String> sendWithBody(String method,
                                                   String url,
                                                   String accessToken,
                                                   String body,
                                                   Duration timeout) throws IOException, InterruptedException {
    return send(request(url, accessToken).header("Content-Type", "application/json")
                                         .method(method, HttpRequest.BodyPublishers.ofString(body))
                                         .build(),
                timeout);
  }

  /**
   * @param accessToken null for a request without one, such as a login
   */
  private static HttpRequest.Builder request(String url, String accessToken) {
    HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url));
    return accessToken == null ? builder : builder.header("Authorization", "Bearer " + accessToken);
  }

  private static HttpResponse<String> send(HttpRequest request, Duration timeout) throws IOException, InterruptedException {
    CompletableFuture<HttpResponse<String>> future = HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    try {
      // The wait covers the headers and the body of the answer
      return future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      throw new HttpTimeoutException("The request to " + request.uri().getHost() + " timed out after " + timeout);
    } catch (ExecutionException e) {
      if (e.getCause() instanceof IOException cause) {
        throw cause;
      }
      throw new IOException(e.getCause());
    } finally {
      // Aborts an exchange still running, after a timeout or an interrupt
      future.cancel(true);
    }
  }
}
