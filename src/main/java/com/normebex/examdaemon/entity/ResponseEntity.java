/*
 * Carries a message and an error code; @Component has Spring create a single shared bean of it by
 * default.
 */
package com.normebex.examdaemon.entity;

import org.springframework.stereotype.Component;

@Component
public class ResponseEntity {
    private String message;
    private String errorCode;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
