package net.mivorio.dev622020.app687577;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;

/**
 * Placeholder Glide target that keeps its request in a RequestHolder and
 * ignores all load callbacks.
 */
public final class ClearingTarget<Z> implements com.bumptech.glide.request.target.Target<Z> {
    /**
     * It is not null-checked, so a null holder makes getRequest() and setRequest(Request) throw NullPointerException.
     */
    private RequestHolder request;

    public ClearingTarget(RequestHolder request) {
        this.request = request;
    }

    @Override
    public final Request getRequest() {
        return request.getRequest();
    }

    @Override
    public final void setRequest(Request request) {
        this.request.setRequest(request);
    }

    @Override
    public final void onLoadFailed(Exception e, Drawable placeholderDrawable) {
    }

    @Override
    public final void getSize(com.bumptech.glide.request.target.SizeReadyCallback cb) {
        // Passes Integer.MIN_VALUE for both arguments to cb.onSizeReady and then always throws, so the
        // callback has already run when the exception reaches the caller.
        cb.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    @Override
    public final void onResourceReady(Z resource, com.bumptech.glide.request.animation.GlideAnimation<? super Z> glideAnimation) {
    }

    @Override
    public final void onLoadCleared(Drawable cleared) {
    }

    @Override
    public final void onLoadStarted(Drawable placeholder) {
    }

    @Override
    public final void onStart() {

    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onDestroy() {

    }
}
