/*
 * Contract for items that report completeness and carry an on-form flag.
 */
package com.brireto.ui;

public interface Classifiable {
    boolean isComplete();

    boolean isOnForm();
    void    setOnForm(boolean onForm);
}
