package io.melbetro.chat.service.utils;

/**
 * A call to the Matrix server made as a user, with that user's access token.
 */
@FunctionalInterface
public interface MatrixUserCall<T> {
  T call(String accessToken) throws Exception; // NOSONAR
}
