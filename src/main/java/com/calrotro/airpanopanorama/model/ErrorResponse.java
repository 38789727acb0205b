/*
 * Serializable error reply with a success flag and a nested name and message. Lombok generates the
 * outer accessors.
 */
package com.calrotro.airpanopanorama.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class ErrorResponse implements Serializable {
    private Boolean success;
    private ErrorData data;


    public static class ErrorData {
        public String name;
        public String message;
    }
}
