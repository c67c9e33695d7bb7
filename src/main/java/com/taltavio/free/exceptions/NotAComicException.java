package com.taltavio.free.exceptions;

/**
 * Used to indicate that a file is not a supported comic file.
 * 
 */
public class NotAComicException extends Exception {

    /**
     * Carries no message or cause; the type alone signals the condition.
     */
    private static final long serialVersionUID = -1154919246492447990L;

}
