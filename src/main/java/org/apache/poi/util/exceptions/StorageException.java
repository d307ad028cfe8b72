package org.apache.poi.util.exceptions;

/**
 * Data could not be written to storage (for example the sdcard is full).
 */
public class StorageException extends Exception {

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
