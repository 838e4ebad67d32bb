package com.pelsavio.iotsmartchecker;

/**
 * A request that failed: no connection, an I/O error, or an HTTP error status.
 */
class HttpException extends Exception {
    HttpException(String message) {
        super(message);
    }

    HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
