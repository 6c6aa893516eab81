/*
 * Plain mutable holder for one Glide Request.
 */
package net.mivorio.dev622020.app687577;

import com.bumptech.glide.request.Request;

/**
 * Holds the Glide request of a ClearingTarget, so it can be cleared later.
 */
public class RequestHolder {
    /**
     * Null until setRequest is first called; a later call replaces it.
     */
    private Request request;

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }
}
