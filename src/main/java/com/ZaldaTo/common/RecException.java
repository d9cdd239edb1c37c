/*
 * Checked exception carrying only a message.
 */
package com.ZaldaTo.common;

public class RecException extends Exception {

    private static final long serialVersionUID = 1L;

    public RecException(String msg) {
        super(msg);
    }
}
