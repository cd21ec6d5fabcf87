package io.melbetro.chat.service.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeout;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Real loopback sockets on port 0, so the system picks a free port for each test. HTTPHelper
 * itself is not mocked here.
 */
class HTTPHelperTest {

  /**
   * A server can accept the connection and never answer. The caller must not wait for the answer more than the configured
   * timeout.
   */
  @Test
  void sendHttpGetRequestGivesUpOnAServerThatAcceptsTheConnectionAndNeverAnswers() throws Exception {
    // With null the acceptor writes nothing, so the request waits for the response headers.
    assertGivesUpOn(null);
  }

  /**
   * The timeout must apply to the whole exchange, including a body that stalls after the HTTP headers.
   */
  @Test
  void sendHttpGetRequestGivesUpOnAServerThatSendsTheHeadersAndStallsTheBody() throws Exception {
    // Content-Length announces 100 bytes but only one body byte is sent, so the client keeps
    // waiting for the other 99.
    assertGivesUpOn("HTTP/1.1 200 OK\r\n" +
        "Content-Type: application/json\r\n" +
        "Content-Length: 100\r\n" +
        "\r\n" +
        "{");
  }

  @Test
  void sendHttpGetRequestAbortsTheExchangeWhenTheCallerIsInterrupted() throws Exception {
    try (ServerSocket server = new ServerSocket(0)) {
      AtomicReference<Throwable> thrown = new AtomicReference<>();
      // The request runs on its own thread so the test can interrupt it. The one minute timeout
      // makes sure the interrupt, not the timeout, ends the wait.
      Thread caller = new Thread(() -> {
        try {
          HTTPHelper.sendHttpGetRequest("http://127.0.0.1:" + server.getLocalPort() + "/stall", "token", Duration.ofMinutes(1));
        } catch (Throwable e) {
          thrown.set(e);
        }
      });
      // Daemon so a caller still blocked after the join does not keep the JVM alive.
      caller.setDaemon(true);
      caller.start();

      // accept runs on the test thread, so nothing is written until the caller has connected.
      try (Socket socket = server.accept()) {
        // The answer stalls before the end of the body.
        socket.getOutputStream()
              .write("HTTP/1.1 200 OK\r\n".concat("Content-Length: 100\r\n")
                                          .concat("\r\n") // NOSONAR
                                          .concat("{")
                                          .getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().flush();

        // Once the body stalls, the send phase is over and the caller waits for the answer.
        Thread.sleep(300);

        caller.interrupt();
        // The join waits at most 5 seconds. If the caller is still running, thrown is still null
        // and the assertion fails.
        caller.join(5000);
        assertInstanceOf(InterruptedException.class, thrown.get());

        // The exchange is aborted : the server connection is closed.
        socket.setSoTimeout(5000);
        // With the 5 second read timeout, a connection left open ends in a SocketTimeoutException,
        // which is not caught below and fails the test.
        assertEquals(-1, readUntilClosed(socket));
      }
    }
  }

  /**
   * Reads until end of stream. A SocketException, such as a reset, also counts as closed. Any
   * other exception propagates.
   */
  private int readUntilClosed(Socket socket) throws Exception {
    try {
      int read;
      do {
        read = socket.getInputStream().read();
      } while (read != -1);
      return read;
    } catch (SocketException e) {
      return -1;
    }
  }

  private void assertGivesUpOn(String partialAnswer) throws Exception {
    // Keeps the accepted sockets so the finally block closes them. Closing the server socket does
    // not close connections it already accepted.
    List<Socket> accepted = new ArrayList<>();
    try (ServerSocket server = new ServerSocket(0)) {
      Thread acceptor = new Thread(() -> {
        try {
          Socket socket = server.accept();
          accepted.add(socket);
          if (partialAnswer != null) {
            socket.getOutputStream().write(partialAnswer.getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().flush();
          }
        } catch (Exception e) {
          // closed by the test
        }
      });
      acceptor.setDaemon(true);
      acceptor.start();

      String anUrl = "http://127.0.0.1:" + server.getLocalPort() + "/never";
      // The request must give up on its own, well before the preemptive timeout of the test.
      assertTimeoutPreemptively(Duration.ofSeconds(5),
                                () -> assertThrows(HttpTimeoutException.class,
                                                   () -> HTTPHelper.sendHttpGetRequest(anUrl,
                                                                                       "token",
                                                                                       Duration.ofMillis(500))));
    } finally {
      for (Socket socket : accepted) {
        socket.close();
      }
    }
  }

  /**
   * A server that sends the headers and the start of the body, then holds the connection open.
   */
  @Nested
  class BoundedGetRequest {

    private ServerSocket server;

    /**
     * JUnit creates a new instance for each test, so every test gets a fresh latch.
     */
    private CountDownLatch release = new CountDownLatch(1);

    @BeforeEach
    void startServer() throws Exception {
      server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      Thread serving = new Thread(() -> {
        try (Socket socket = server.accept()) {
          // Reads one chunk of the request before answering. A single read is enough to let the
          // client finish sending.
          socket.getInputStream().read(new byte[4096]); // the GET request line and headers
          OutputStream out = socket.getOutputStream();
          // The answer is sent, yet the connection is held open : the body will never be completed.
          out.write(("HTTP/1.1 200 OK\r\n" +
              "Content-Length: 100\r\n" +
              "Content-Type: application/json\r\n" +
              "\r\n" +
              "{\"a\":").getBytes(StandardCharsets.US_ASCII));
          out.flush();
          // Holds the connection open until stopServer counts down, or for at most 30 seconds.
          release.await(30, TimeUnit.SECONDS);
        } catch (Exception e) {
          // closed by the test
        }
      });
      serving.setDaemon(true);
      serving.start();
    }

    @AfterEach
    void stopServer() throws Exception {
      // Count down before closing so the serving thread leaves await and its try-with-resources
      // closes the socket.
      release.countDown();
      server.close();
    }

    /**
     * A body that stalls must be abandoned once the timeout is reached.
     */
    @Test
    void aBodyThatStallsIsBoundedByTheTimeout() {
      String url = "http://127.0.0.1:" + server.getLocalPort() + "/_matrix/client/v3/pushers";
      long start = System.nanoTime();

      // Unlike the preemptive form, assertTimeout lets the call finish and fails afterwards if it
      // took more than 10 seconds.
      HttpTimeoutException timeout = assertTimeout(Duration.ofSeconds(10),
                                                   () -> assertThrows(HttpTimeoutException.class,
                                                                      () -> HTTPHelper.sendBoundedGetRequest(url,
                                                                                                             "token",
                                                                                                             Duration.ofSeconds(1))));

      // The request gives up close to the configured timeout.
      long elapsedMs = Duration.ofNanos(System.nanoTime() - start).toMillis();
      // 900 ms leaves 100 ms of slack under the 1 second timeout. Under 5000 ms shows the request
      // did not wait for the 30 second release.
      assertTrue(elapsedMs >= 900, "gave up after " + elapsedMs + " ms");
      assertTrue(elapsedMs < 5000, "gave up after " + elapsedMs + " ms");

      // The timeout message names the server that stalled.
      assertEquals(true, timeout.getMessage().contains("127.0.0.1"));
    }

  }

}
