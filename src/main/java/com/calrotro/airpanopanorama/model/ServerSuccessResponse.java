/*
 * Wraps a server reply as a success flag plus a payload of any type.
 */
package com.calrotro.airpanopanorama.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class ServerSuccessResponse<T> implements Serializable {
    private boolean success;
    private T data;
}
