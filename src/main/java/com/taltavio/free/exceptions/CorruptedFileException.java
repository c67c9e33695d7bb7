/*
 * Checked exception that CBRHandler throws when an archive holds no image entries.
 */
package com.taltavio.free.exceptions;

public class CorruptedFileException extends Exception {

    private static final long serialVersionUID = 1368667280590985165L;

}
