/*
 * Carries a server ErrorResponse as a throwable; Lombok's @Data supplies its getter and setter.
 */
package com.calrotro.airpanopanorama.server;

import com.calrotro.airpanopanorama.model.ErrorResponse;

import lombok.Data;

@Data
public class ApiException extends Throwable {
    private ErrorResponse error;
}
