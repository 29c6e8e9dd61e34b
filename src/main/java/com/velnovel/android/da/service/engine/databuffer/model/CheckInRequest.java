/*
 * Carries no fields, so toString always returns "CheckInRequest{}".
 */
package com.velnovel.android.da.service.engine.databuffer.model;

public final class CheckInRequest {
    @Override
    public String toString() {
        return "CheckInRequest{" +
                '}';
    }
}
