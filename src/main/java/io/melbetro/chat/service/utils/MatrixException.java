package io.melbetro.chat.service.utils;

/**
 * The Matrix server refused a request or could not be used.
 */
public class MatrixException extends Exception {

  private static final long serialVersionUID = 1L;

  public MatrixException(String message) {
    super(message);
  }
}
