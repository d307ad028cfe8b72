package org.apache.poi.util.exceptions;

/**
 * The data read is not in the expected format (corrupted, encrypted or another kind of file).
 */
public class InvalidFormatException extends Exception {

    public InvalidFormatException(String message) {
        super(message);
    }

    public InvalidFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
