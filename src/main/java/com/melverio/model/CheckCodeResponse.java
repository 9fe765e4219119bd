/*
 * Holds a JSON response that Gson deserializes, mapping the days, expired_at, active_at and status
 * keys onto private fields that are read only through getters.
 */
package com.melverio.model;

import com.google.gson.annotations.SerializedName;

public class CheckCodeResponse {

    @SerializedName("days")
    private int days;
    @SerializedName("expired_at")
    private String expiredAt;
    @SerializedName("active_at")
    private String activeAt;
    @SerializedName("status")
    private boolean status;

    public int getDays() {
        return days;
    }

    public String getExpiredAt() {
        return expiredAt;
    }

    public String getActiveAt() {
        return activeAt;
    }

    public boolean isStatus() {
        return status;
    }
}
