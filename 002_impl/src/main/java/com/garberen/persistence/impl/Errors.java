package com.garberen.persistence.impl;

import java.util.concurrent.Callable;

public class Errors {
    /**
     * Returns what call returns. Unchecked exceptions pass through unchanged, checked ones are
     * wrapped in RuntimeException.
     */
    public static <V> V rethrow(Callable<V> call) {
        try {
            return call.call();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
